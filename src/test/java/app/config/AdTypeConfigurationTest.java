/*
 * Checks the layered configuration lookup and the links between its layers. The test builds an SDK
 * provider with one section per ad type, links a parsed network section to it with applyDefaults,
 * and links a waterfall entry to that network's interstitial section. A lookup then walks entry,
 * network, SDK and finally the caller's default. The second test checks that a null link, a
 * provider set as its own fallback, and a network parsed from null JSON all throw.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fyber.fairbid.internal.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fallback chain entry → network section → SDK section → caller default.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTypeConfigurationTest {

    @Test
    public void lookupFallsBackAndConvertsNumbers() throws Exception {
        // Rewarded and banner sections are built from null JSON, so they hold no keys of their own
        // and every lookup in them ends at the caller's default.
        AdConfigProvider sdk = new AdConfigProvider();
        sdk.values.put("interstitial", new FullscreenConfiguration(new JSONObject("{\"timeout\": 4.0, \"tta\": 40}")));
        sdk.values.put("rewarded", new FullscreenConfiguration(null));
        sdk.values.put("banner", new BannerConfiguration(null));
        NetworkConfiguration network = NetworkConfiguration.parse(new JSONObject("{\"interstitial\": {\"tta\": 30}}"));
        // After this link, network's interstitial section answers "timeout" 4.0 and "tta" 40 from
        // the SDK section whenever it has no value of its own.
        network.applyDefaults(sdk);

        JsonUtils entry = JsonUtils.parse(new JSONObject("{\"auction_timeout\": 9000000000, \"x\": null}"));
        // The null is put after parsing, so this tests a null stored directly in the map, while
        // "x" tests a null that came from JSON.
        entry.values.put("tta", null);
        entry.applyDefaults(network.getAdTypeConfiguration(Constants.AdType.INTERSTITIAL));

        // JSON Long/Double come back in the default's box type.
        assertEquals(Long.valueOf(9000000000L), entry.get("auction_timeout", 0L));
        // "timeout" is missing from the entry and the network, so it comes from the SDK section as
        // the JSON double 4.0. It is returned as Integer 4 because the default, 10, is an int.
        assertEquals(Integer.valueOf(4), entry.get("timeout", 10));
        // A stored null and a JSON null count as absent: network value, then the caller default.
        assertEquals(Integer.valueOf(30), entry.get("tta", 60));
        assertEquals("d", entry.get("x", "d"));
        // No section exists for UNKNOWN, so the lookup returns null.
        assertNull(network.getAdTypeConfiguration(Constants.AdType.UNKNOWN));

        // Networks that are not listed use the defaults, which reach the SDK section.
        FallbackConfigProvider provider = new FallbackConfigProvider(sdk);
        provider.networks.put("netA", network);
        // A listed network is returned as the same instance, not wrapped or copied.
        assertEquals(network, provider.getNetworkConfiguration("netA", provider.defaults));
        NetworkConfiguration unlisted = provider.getNetworkConfiguration("other", provider.defaults);
        // The defaults' interstitial section reaches the SDK's "tta" 40. The SDK banner section is
        // empty, so the next lookup ends at the caller's 60.
        assertEquals(Integer.valueOf(40), unlisted.getAdTypeConfiguration(Constants.AdType.INTERSTITIAL).get("tta", 60));
        assertEquals(Integer.valueOf(60), unlisted.getAdTypeConfiguration(Constants.AdType.BANNER).get("tta", 60));
    }

    @Test
    public void invalidLinksAreRejected() {
        EventsConfiguration events = new EventsConfiguration();
        try {
            // A null fallback link must throw rather than leave the chain cut short.
            events.applyDefaults(null);
            fail();
        } catch (AdTypeConfiguration.ConfigurationException expected) {
        }
        try {
            // A provider may not fall back to itself, since a lookup would then loop forever.
            events.setFallbackProvider(events);
            fail();
        } catch (AdTypeConfiguration.ProviderException expected) {
        }
        try {
            // The exception may come from parse(null) or from the link that follows; the test only
            // needs one of them to throw.
            NetworkConfiguration.parse(null).applyDefaults(new AdConfigProvider());
            fail();
        } catch (AdTypeConfiguration.ConfigurationException expected) {
        }
    }
}
