/*
 * Starts the SDK with different configuration replies and checks the parsed placements and
 * adapters, the start event, and that a failed fetch completes the configuration future with the
 * failure as its cause. sdk stays null if a start throws, which is why tearDown checks it before
 * stopping the server.
 */
package com.fyber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediationConfig;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import app.mediation.parser.Placement;
import testsupport.StartedSdk;

/**
 * The SDK's start against the stand-in ad server: the configuration fetched, parsed and applied
 * to the adapters, and the fetch's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class FairBidStartTest {

    private StartedSdk sdk;

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.server.stop();
        }
    }

    @Test
    public void startFetchesTheConfigurationAndStartsTheListedNetworks() throws Exception {
        // One network and one rewarded placement whose waterfall has a single instance.
        sdk = StartedSdk.start("{\"networks\": ["
                + "{\"name\": \"vungle\", \"configuration\": {\"app_id\": \"vg-app\"}}],"
                + "\"placements\": [{\"id\": 7, \"name\": \"Reward\", \"type\": \"rewarded\", \"ad_units\": [{\"id\": 1, \"waterfall\": ["
                + "{\"network\": \"vungle\", \"id\": 1, \"placement_id\": \"vg-r\"}]}]}]}");
        MediationConfig config = sdk.config();

        Placement placement = config.getMediateResponseParser().getPlacement(7);
        assertEquals("Reward", placement.name);
        assertEquals(1, placement.getFirstAdUnit().waterfall.size());
        // One adapter configuration, matching the one network listed.
        assertEquals(1, config.getMediateResponseParser().getAdapterConfigurations().size());

        AdapterPool pool = config.getAdapterPool();
        // Adapters start asynchronously, so this waits until the adapter exists and its
        // adapterStarted future is done.
        StartedSdk.waitFor(() -> pool.getAdapter("vungle") != null && pool.getAdapter("vungle").adapterStarted.isDone());
        assertEquals("vg-app", pool.getAdapter("vungle").getConfiguration().getValue("app_id"));
        // The waterfall's placement id ends up in the adapter's rewarded set.
        assertTrue(pool.getAdapter("vungle").getConfiguration().getPlacementIds().rewardedNetworks.contains("vg-r"));
        // Not listed: not started.
        assertNull(pool.getAdapter("applovin"));
        // A network that is not listed is neither started nor recorded as failed.
        assertFalse(pool.failedAdapters.containsKey("applovin"));
    }

    @Test
    public void startEventIsSentForAFrameworkWithoutPluginParams() throws Exception {
        // Framework.framework is static, so the finally block resets it to null for later tests.
        Framework.framework = "flutter";
        try {
            sdk = StartedSdk.start("{}");
            StartedSdk.waitFor(() -> sdk.server.eventIds().contains(2000));
        } finally {
            Framework.framework = null;
        }
    }

    @Test
    public void unreachableEndpointFailsTheConfiguration() throws Exception {
        sdk = StartedSdk.startUnreachable();
        assertFailedWith(IOException.class);
    }

    @Test
    public void replyThatIsNotAConfigurationFailsIt() throws Exception {
        // The reply is valid JSON but not a configuration, so parsing it fails with JSONException.
        sdk = StartedSdk.start("{\"message\": \"hello\"}");
        assertFailedWith(JSONException.class);
    }

    private void assertFailedWith(Class<? extends Exception> type) throws Exception {
        try {
            // get() throws ExecutionException wrapping the fetch's failure, and fail() catches a
            // future that completed normally.
            MediationManager.getInstance().getMediateEndpointRequester().getConfigurationFuture().get();
            fail();
        } catch (ExecutionException e) {
            // The cause's text becomes the failure message when the type does not match.
            assertTrue(e.getCause().toString(), type.isInstance(e.getCause()));
        }
    }
}
