/*
 * Sends interstitial and rewarded placements through the started SDK, against a server that
 * records tracking hits and analytics events. The configuration has three networks and five
 * placements, each built for one path: an exchange-backed fill, the rewarded cache, no fill, a
 * frequency cap and a waterfall timeout. request waits for availability or unavailability and show
 * waits for hide or show failure, so each step ends before the next begins. tearDown resets the
 * static flags.
 */
package com.fyber.fairbid.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import mediation.waterfall.cache.AdCacheEntry;
import mediation.waterfall.cache.CacheKey;
import mediation.waterfall.cache.CachedAdExpiryHandler;

import testsupport.RecordingListener;
import testsupport.StartedSdk;

/**
 * Interstitial and rewarded ads through the started SDK and the stand-in ad server: request,
 * show, the host's callbacks, tracking and analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenAdsTest {

    /**
     * Event 2301 is disabled, and the first test expects it never to reach the server. Placement
     * 4's first instance is capped at one impression per 3600. Placement 5's first instance has a
     * timeout of 1.
     */
    private static final String CONFIG = "{"
            + "\"sdk_configuration\": {\"events\": {\"disabled_events\": [2301]}},"
            + "\"networks\": [{\"name\": \"applovin\", \"configuration\": {\"sdk_key\": \"k\"}},"
            + "  {\"name\": \"ironsource\", \"configuration\": {\"app_id\": \"a\"}},"
            + "  {\"name\": \"unityads\", \"configuration\": {\"game_id\": \"g\"}}],"
            + "\"placements\": ["
            + " {\"id\": 1, \"type\": \"interstitial\", \"ad_units\": [{\"id\": 1, \"exchange_url\": \"${server}/exchange\", \"waterfall\": ["
            + "   {\"network\": \"applovin\", \"id\": 11, \"placement_id\": \"al-i\"}]}]},"
            + " {\"id\": 2, \"type\": \"rewarded\", \"ad_units\": [{\"id\": 2, \"waterfall\": ["
            + "   {\"network\": \"applovin\", \"id\": 21, \"placement_id\": \"al-r\"}]}]},"
            + " {\"id\": 3, \"type\": \"interstitial\", \"ad_units\": [{\"id\": 3, \"waterfall\": ["
            + "   {\"network\": \"applovin\", \"id\": 31, \"placement_id\": \"nofill-i\"}]}]},"
            + " {\"id\": 4, \"type\": \"interstitial\", \"ad_units\": [{\"id\": 4, \"waterfall\": ["
            + "   {\"network\": \"ironsource\", \"id\": 41, \"placement_id\": \"is-i\", \"frequency_limits\": [{\"limit\": 1, \"interval\": 3600}]},"
            + "   {\"network\": \"applovin\", \"id\": 42, \"placement_id\": \"al-4\"}]}]},"
            + " {\"id\": 5, \"type\": \"interstitial\", \"ad_units\": [{\"id\": 5, \"waterfall\": ["
            + "   {\"network\": \"unityads\", \"id\": 51, \"placement_id\": \"ua-i\", \"timeout\": 1},"
            + "   {\"network\": \"applovin\", \"id\": 52, \"placement_id\": \"al-5\"}]}]}"
            + "]}";

    /**
     * Only placement 1 has an exchange_url, so it is the only one with a reply here.
     */
    private static final String EXCHANGE = "{\"1\": {\"headers\": {\"X-IA-Ad-Type\": \"14\", \"X-IA-Session\": \"imp-1\"},"
            + " \"body\": {\"impression\": \"${server}/track/impression\", \"click\": \"${server}/track/click\","
            + " \"auction\": {\"pricing_value\": 1.0}}}}";

    private final RecordingListener listener = new RecordingListener();
    private StartedSdk sdk;

    @After
    public void tearDown() {
        sdk.server.stop();
        // flags is static, so it is reset here to keep cappedNetworkIsSkipped's setting from
        // reaching other tests.
        FairBid.config.flags = 0;
    }

    private void start() throws Exception {
        sdk = StartedSdk.start(CONFIG, EXCHANGE);
        // One recorder serves both ad types, and its calls are told apart by placement id.
        FairBid.interstitial.listener.set(listener);
        FairBid.rewarded.listener.set(listener);
    }

    private void request(Constants.AdType type, int placementId) throws Exception {
        MediationManager.getInstance().request(new MediationRequest(type, placementId));
        StartedSdk.waitFor(() -> listener.has("onAvailable " + placementId) || listener.has("onUnavailable " + placementId));
    }

    private MediationRequest show(Constants.AdType type, int placementId) throws Exception {
        MediationRequest request = new MediationRequest(type, placementId);
        // Every show carries rewarded options holding one user entry, whatever the ad type.
        request.rewardedOptions = new RewardedOptions(Collections.singletonMap("user", "u1"));
        MediationManager.getInstance().show(request);
        // Either callback ends the wait, so a show that fails also returns.
        StartedSdk.waitFor(() -> listener.has("onHide " + placementId) || listener.has("onShowFailure " + placementId));
        return request;
    }

    @Test
    public void interstitialRequestShowClickHideWithTracking() throws Exception {
        start();
        request(Constants.AdType.INTERSTITIAL, 1);
        assertTrue(listener.has("onAvailable 1"));
        show(Constants.AdType.INTERSTITIAL, 1);
        // onShow carries the network's name after the id, so the wait matches only the prefix, and
        // the next line checks the name.
        StartedSdk.waitFor(() -> listener.calls.stream().anyMatch(c -> c.startsWith("onShow 1")));
        assertTrue(listener.calls.toString(), listener.has("onShow 1 AppLovin"));
        // The first recorded call is the request start, ahead of availability.
        assertEquals("onRequestStart 1", listener.calls.get(0));
        assertTrue(listener.has("onClick 1"));

        // The exchange's tracking URLs of the fill reach the server.
        StartedSdk.waitFor(() -> sdk.server.hits.size() >= 2);
        assertTrue(sdk.server.hits.toString(), sdk.server.hits.contains("GET /track/impression"));
        assertTrue(sdk.server.hits.contains("GET /track/click"));
        // Analytics: the start event arrived; the disabled show event did not.
        StartedSdk.waitFor(() -> sdk.server.eventIds().contains(2000));
        assertFalse(sdk.server.eventIds().contains(2301));
    }

    @Test
    public void fetchedAdIsCachedAndRefetchedOnExpiry() throws Exception {
        start();
        request(Constants.AdType.REWARDED, 2);
        // The cache entry is looked up by ad type, network and instance id, for the rewarded
        // instance of placement 2.
        AdCacheEntry entry = MediationManager.getInstance().getMediateEndpointRequester().currentConfig().getAdapterPool().getAdapter("applovin")
                .cacheRegistry.entries.get(new CacheKey(Constants.AdType.REWARDED, "applovin", "al-r"));
        CachedAd expired = entry.cachedAd;
        assertEquals(NetworkAdapter.EntryState.ready, entry.state);

        // What the network's expiry signal runs for an adapter that refetches.
        new CachedAdExpiryHandler(entry, expired).onExpired(true);
        StartedSdk.waitFor(() -> entry.state == NetworkAdapter.EntryState.ready && entry.cachedAd != expired);
    }

    @Test
    public void noFillIsUnavailableAndItsShowFails() throws Exception {
        start();
        request(Constants.AdType.INTERSTITIAL, 3);
        assertTrue(listener.has("onUnavailable 3"));
        show(Constants.AdType.INTERSTITIAL, 3);
        // Showing an unfilled placement ends in onShowFailure rather than onHide.
        assertTrue(listener.has("onShowFailure 3"));
    }

    @Test
    public void cappedNetworkIsSkipped() throws Exception {
        // Without auto-request, so that the next request comes after the impression.
        FairBid.config.flags = 1;
        start();
        request(Constants.AdType.INTERSTITIAL, 4);
        show(Constants.AdType.INTERSTITIAL, 4);
        StartedSdk.waitFor(() -> listener.calls.stream().anyMatch(c -> c.startsWith("onShow 4")));
        // The first round shows the capped first network, which has one impression left.
        assertTrue(listener.calls.toString(), listener.has("onShow 4 ironSource"));
        // Cleared so that the second round's onShow prefix wait cannot match the first round's
        // call.
        listener.calls.clear();
        request(Constants.AdType.INTERSTITIAL, 4);
        show(Constants.AdType.INTERSTITIAL, 4);
        StartedSdk.waitFor(() -> listener.calls.stream().anyMatch(c -> c.startsWith("onShow 4")));
        // The cap is now used up, so the waterfall skips that network and shows the next one.
        assertTrue(listener.calls.toString(), listener.has("onShow 4 AppLovin"));
    }

    @Test
    public void networkThatTimesOutGivesWayToTheNext() throws Exception {
        start();
        request(Constants.AdType.INTERSTITIAL, 5);
        // The first network's timeout of 1 passed without a fill, so the second network filled
        // instead.
        assertTrue(listener.has("onAvailable 5"));
        show(Constants.AdType.INTERSTITIAL, 5);
        StartedSdk.waitFor(() -> listener.calls.stream().anyMatch(c -> c.startsWith("onShow 5")));
        assertTrue(listener.calls.toString(), listener.has("onShow 5 AppLovin"));
    }
}
