/*
 * Builds a MediationResponseParser from one inline JSON configuration and checks what it reads
 * from it. The configuration covers placements, ad units, waterfall entries, frequency limits,
 * banner refresh, per-network placement ids and SDK sections. Settings such as tta, auction
 * timeout and entry timeout are read in order from the ad unit or entry, then the network's
 * section, then the SDK section, then the reader's default. The tests show that order with
 * concrete values.
 */
package app.mediation.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import app.config.AdTypeConfiguration;
import app.mediation.parser.state.NetworkStateCache;
import app.util.MetricsCollector;

/**
 * Parses a sample mediation configuration and checks what the waterfall and auction read from it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationResponseParserTest {

    /**
     * netB overrides only the interstitial "timeout", and netC has no network section. Placement
     * 101 alone has ad units with frequency limits. Placements 102 and 103 are banners with no ad
     * units and different refresh intervals.
     */
    private static final String CONFIG = """
            {
              "sdk_configuration": {
                "interstitial": {"auction_timeout": 7, "tta": 45, "timeout": 8},
                "rewarded": {"tta": 20},
                "banner": {"refresh_no_fill_limit": 3},
                "events": {"enabled": true, "disabled_events": [2231, 2232]}
              },
              "networks": [
                {"name": "netB", "configuration": {"interstitial": {"timeout": 3}}}
              ],
              "placements": [
                {"id": 101, "name": " Main ", "type": "interstitial",
                 "frequency_limits": [{"limit": 5, "interval": 86400}],
                 "ad_units": [
                   {"id": 11, "name": "unit", "tta": 30, "fill_cooldown_time": 5, "exchange_url": "",
                    "frequency_limits": [{"limit": 4, "interval": 600}],
                    "waterfall": [
                      {"network": "netA", "id": 1001, "placement_id": "a-1", "pricing_value": 1.5,
                       "timeout": 5, "instance_data": {"k": "v"},
                       "frequency_limits": [{"limit": 2, "interval": 3600}]},
                      {"network": "netB", "id": 1002, "placement_id": "b-1"},
                      {"network": "netC", "id": 1003, "placement_id": "c-1"}
                    ]}
                 ]},
                {"id": 102, "name": "Banner short", "type": "banner", "refresh": {"interval": 5}},
                {"id": 103, "name": "Banner long", "type": "banner", "refresh": {"interval": 30}},
                {"id": 104, "name": "Reward", "type": "rewarded",
                 "ad_units": [{"id": 14, "waterfall": [{"network": "netB", "id": 1004, "placement_id": "b-2"}]}]}
              ],
              "session_background_timeout": 900
            }
            """;

    private MediationResponseParser parser;

    @Before
    public void setUp() throws Exception {
        ContextReference contextReference = new ContextReference(Robolectric.buildActivity(Activity.class).setup().get());
        // The adapter pool gets null for its last two arguments, and the parser gets a new, empty
        // NetworkStateCache. The frequency-cap test below records into that cache.
        parser = new MediationResponseParser(new JSONObject(CONFIG), new AdapterPool(contextReference, null, null),
                new NetworkStateCache(), null, contextReference, new MetricsCollector());
    }

    @Test
    public void parsesPlacementsAndAdUnits() {
        assertEquals(4, parser.placements.size());
        assertEquals(900, parser.sessionBackgroundTimeout);
        // An unknown id returns the shared Placement.EMPTY instance, not null.
        assertSame(Placement.EMPTY, parser.getPlacement(999));

        Placement main = parser.getPlacement(101);
        // The name " Main " is trimmed to "Main".
        assertEquals("Main", main.name);
        assertEquals(Constants.AdType.INTERSTITIAL, main.adType);
        assertTrue(main.mediationFallback);
        assertEquals(1, main.adUnits.size());

        AdUnit unit = main.getFirstAdUnit();
        assertEquals(11, unit.id);
        assertEquals(5, unit.fillCooldownTime);
        // The ad unit's own frequency limit is kept on the unit, apart from the placement's and
        // the entry's limits.
        assertEquals(1, unit.frequencyLimits.size());
        // Own "tta" wins; "auction_timeout" comes from the SDK interstitial section.
        assertEquals(30, unit.getTimeToAd());
        assertEquals(7, unit.getAuctionTimeout());

        // Rewarded: "tta" from the SDK rewarded section, "auction_timeout" from the caller default.
        AdUnit rewarded = parser.getPlacement(104).getFirstAdUnit();
        assertEquals(20, rewarded.getTimeToAd());
        // The SDK rewarded section has only "tta", so "auction_timeout" falls to the caller's
        // default of 10.
        assertEquals(10, rewarded.getAuctionTimeout());
        // A placement without ad units reads through AdUnit.EMPTY.
        assertSame(AdUnit.EMPTY, parser.getPlacement(102).getFirstAdUnit());
        // Reading from the empty ad unit gives tta 60, the caller's default, since it has no
        // settings to link to.
        assertEquals(60, AdUnit.EMPTY.getTimeToAd());
    }

    @Test
    public void parsesWaterfallEntriesWithSettingFallbacks() {
        List<NetworkModel> waterfall = parser.getPlacement(101).getFirstAdUnit().waterfall;
        assertEquals(3, waterfall.size());

        NetworkModel a = waterfall.get(0);
        assertEquals("netA", a.name);
        assertEquals(1001, a.id);
        // adUnitId is the id of the ad unit that holds the entry, 11, not a value from the entry
        // itself.
        assertEquals(11, a.adUnitId);
        assertEquals("a-1", a.getPlacementId());
        assertEquals(1.5, a.price, 0.0);
        assertEquals("v", a.instanceData.get("k"));
        assertFalse(a.isProgrammatic());

        // Entry timeout: own value, then the network's section, then the SDK section.
        assertEquals(5, a.getTimeoutSeconds());
        // netB's entry has no timeout of its own, so it takes 3 from netB's interstitial section.
        // netC has no network section, so its entry takes 8 from the SDK interstitial section.
        assertEquals(3, waterfall.get(1).getTimeoutSeconds());
        assertEquals(8, waterfall.get(2).getTimeoutSeconds());
        // No timeout anywhere for rewarded: NetworkModel's default.
        assertEquals(10, parser.getPlacement(104).getFirstAdUnit().waterfall.get(0).getTimeoutSeconds());
    }

    @Test
    public void frequencyCapIsReachedAfterLimitImpressions() {
        // The single capping rule comes from placement 101's own limit of 5 per 86400 s.
        assertEquals(1, parser.getPlacement(101).cappingRules.size());
        NetworkModel model = parser.getPlacement(101).getFirstAdUnit().waterfall.get(0);
        // The cap on entry 1001 is its own limit of 2 per 3600 s.
        FrequencyCap cap = model.frequencyCaps.get(0);
        NetworkStateCache cache = parser.frequencyCapChecker;
        long now = System.currentTimeMillis();

        // After the first three records, only one impression at level 2 falls inside the window:
        // the one two hours old is outside it, and the level 1 one does not count. One is below
        // the limit of 2, so the cap is not reached until the fourth record makes two.
        cache.record(2, model.id, now - 2 * 3600 * 1000L); // outside the 1 h window
        cache.record(1, model.id, now);                     // other level
        cache.record(2, model.id, now);
        assertFalse(cap.isCapped(model.id, cache));
        cache.record(2, model.id, now);
        assertTrue(cap.isCapped(model.id, cache));
        // Entry 1002 has no records, and entries without frequency_limits get an empty cap list.
        assertFalse(cap.isCapped(1002, cache));
        assertTrue(parser.getPlacement(101).getFirstAdUnit().waterfall.get(1).frequencyCaps.isEmpty());
    }

    @Test
    public void filesNetworkPlacementIdsUnderTheirAdType() {
        // netB is the only declared network, so it is the first adapter configuration. Its
        // placement ids are grouped by the type of the placement each waterfall entry sits in:
        // "b-1" from interstitial 101 and "b-2" from rewarded 104.
        AdapterConfiguration netB = parser.getAdapterConfigurations().get(0);
        assertEquals("netB", netB.getName());
        assertEquals(Collections.singleton("b-1"), netB.getPlacementIds().getNetworks(Constants.AdType.INTERSTITIAL));
        assertEquals(Collections.singleton("b-2"), netB.getPlacementIds().getNetworks(Constants.AdType.REWARDED));
        assertTrue(netB.getPlacementIds().getNetworks(Constants.AdType.BANNER).isEmpty());
    }

    @Test
    public void bannerRefreshIsClampedToFifteenSeconds() {
        // An interval of 5 is raised to 15, while 30 is kept as it is. A placement with no refresh
        // setting reads -1.
        assertEquals(15, parser.getPlacement(102).bannerRefreshInterval);
        assertEquals(30, parser.getPlacement(103).bannerRefreshInterval);
        assertEquals(-1, parser.getPlacement(101).bannerRefreshInterval);
    }

    @Test
    public void parsesSdkSections() {
        AdTypeConfiguration events = parser.getSdkConfiguration().getConfig("events", null);
        // The disabled_events ids are answered as keys with the value false, so "2231" gives
        // false. An id not in the list, such as "2230", gets the caller's default, true.
        assertTrue(events.get("enabled", false));
        assertFalse(events.get("2231", true));
        assertTrue(events.get("2230", true));
        // The banner section's "refresh_no_fill_limit" of 3 comes back as the box type of the int
        // default, which is then unboxed.
        assertEquals(3, (int) parser.getSdkConfiguration().getBannerConfig().get("refresh_no_fill_limit", 0));
    }
}
