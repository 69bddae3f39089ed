/*
 * Wraps a JSON object as a POST body; getBody serializes it again on each call, so later changes
 * to the object appear in the next body.
 */
package com.fyber.fairbid.http.requests;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * POST body: a JSON object sent as application/json.
 */
public class JsonPostBodyProvider {

    public final JSONObject json;

    public JsonPostBodyProvider(JSONObject json) {
        this.json = json;
    }

    public String getContentType() {
        return "application/json";
    }

    public byte[] getBody() {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
