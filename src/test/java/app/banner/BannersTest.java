/*
 * Drives banners end to end against a started SDK: each test shows a placement, waits on the
 * recorded listener callbacks or view state, then checks where the view is attached, what the
 * registry holds and the exact callback order. Banner work finishes asynchronously, so every step
 * after an action polls with waitFor instead of asserting at once.
 */
package app.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.common.banner.BannerWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testsupport.StartedSdk;

/**
 * Banners shown, refreshed, hidden and destroyed through BannerRegistry, the started SDK and
 * AppLovin's banner stand-in, with the host's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class BannersTest implements BannerListener {

    /**
     * Placement 1 carries a 15-second refresh interval and a waterfall entry that fills; placement
     * 2 uses placement id nofill-b, which the tests expect to end in a NO_FILL error.
     */
    private static final String CONFIG = "{"
            + "\"networks\": [{\"name\": \"applovin\", \"configuration\": {\"sdk_key\": \"k\"}}],"
            + "\"placements\": ["
            + " {\"id\": 1, \"type\": \"banner\", \"refresh\": {\"interval\": 15}, \"ad_units\": [{\"id\": 1, \"waterfall\": ["
            + "   {\"network\": \"applovin\", \"id\": 11, \"placement_id\": \"al-b\"}]}]},"
            + " {\"id\": 2, \"type\": \"banner\", \"ad_units\": [{\"id\": 2, \"waterfall\": ["
            + "   {\"network\": \"applovin\", \"id\": 21, \"placement_id\": \"nofill-b\"}]}]}"
            + "]}";

    /**
     * Copy-on-write because callbacks are added asynchronously while the test thread polls and
     * compares the list.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    private StartedSdk sdk;

    @Before
    public void setUp() throws Exception {
        // Starts the SDK with CONFIG; its server is stopped in tearDown.
        sdk = StartedSdk.start(CONFIG);
        // Registers this test as the banner listener so every callback becomes one string in
        // callbacks.
        FairBid.banner.listener.set(this);
    }

    @After
    public void tearDown() {
        sdk.server.stop();
    }

    /**
     * Takes the holder right after showBanner, before loading ends, then waits for either a show
     * or a no-fill error, so success and failure tests share it.
     */
    private BannerRegistry.BannerHolder show(int id, BannerOptions options) throws Exception {
        BannerRegistry.showBanner(id, options, sdk.activity);
        BannerRegistry.BannerHolder holder = BannerRegistry.banners.get(id);
        StartedSdk.waitFor(() -> callbacks.contains("onShow " + id + " AppLovin") || callbacks.contains("onError " + id + " NO_FILL"));
        return holder;
    }

    /**
     * Waits for the view's destroyed flag, since destruction completes after destroyBanner
     * returns.
     */
    private void destroy(BannerRegistry.BannerHolder holder) throws Exception {
        BannerRegistry.destroyBanner(holder.placementId);
        StartedSdk.waitFor(() -> holder.adView.destroyed.get());
    }

    @Test
    public void showsInTheActivityUntilDestroyed() throws Exception {
        BannerRegistry.BannerHolder holder = show(1, null);
        assertEquals(List.of("onRequestStart 1", "onLoad 1", "onShow 1 AppLovin"), callbacks);
        View content = sdk.activity.findViewById(android.R.id.content);
        // With no container in the options, the banner is attached to the activity's content view.
        assertSame(content, holder.adView.getParent());
        View ad = holder.adView.getChildAt(0);
        assertSame(holder.adView.wrapper.getRealBannerView(), ad);
        // Placement 1's configured interval of 15 reaches the request.
        assertEquals(15, holder.adView.mediationRequest.refreshInterval);

        // A click on the network's own view must come back as onClick.
        ad.performClick();
        StartedSdk.waitFor(() -> callbacks.contains("onClick 1"));

        destroy(holder);
        // After destroy the view is detached, its wrapper dropped and its registry entry removed.
        assertNull(holder.adView.getParent());
        assertNull(holder.adView.wrapper);
        assertFalse(BannerRegistry.banners.containsKey(1));
    }

    @Test
    public void hideTakesTheBannerOffScreenAndShowPutsItBack() throws Exception {
        BannerRegistry.BannerHolder holder = show(1, null);
        View content = sdk.activity.findViewById(android.R.id.content);
        BannerWrapper wrapper = holder.adView.wrapper;

        BannerRegistry.hideBanner(1);
        StartedSdk.waitFor(() -> holder.adView.getParent() == null);
        // Hiding only detaches the view and pauses it through the visibility signal; the loaded
        // wrapper is kept.
        assertSame(wrapper, holder.adView.wrapper);
        assertTrue(holder.adView.visibilityPauseSignal.isPaused());

        // Showing again reuses the same holder and wrapper, so nothing is loaded twice and only
        // one onLoad is recorded.
        BannerRegistry.showBanner(1, null, sdk.activity);
        StartedSdk.waitFor(() -> holder.adView.getParent() == content);
        assertSame(holder, BannerRegistry.banners.get(1));
        assertSame(wrapper, holder.adView.wrapper);
        assertFalse(holder.adView.visibilityPauseSignal.isPaused());
        assertEquals(1, callbacks.stream().filter(c -> c.startsWith("onLoad")).count());
        destroy(holder);
    }

    @Test
    public void showsInsideTheOptionsContainer() throws Exception {
        FrameLayout container = new FrameLayout(sdk.activity);
        sdk.activity.setContentView(container);
        BannerOptions options = new BannerOptions();
        // A container in the internal options replaces the content view as parent, and the banner
        // fills its width.
        options.internalOptions.container = container;
        BannerRegistry.BannerHolder holder = show(1, options);
        assertSame(container, holder.adView.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, holder.adView.getLayoutParams().width);
        destroy(holder);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void loadsInsideAHostLinearLayout() throws Exception {
        LinearLayout layout = new LinearLayout(sdk.activity);
        // A BannerView placed directly in a host layout, bypassing BannerRegistry.
        BannerView view = new BannerView(sdk.activity, 1);
        layout.addView(view, new LinearLayout.LayoutParams(320, 50));
        sdk.activity.setContentView(layout);
        view.load(1, true);
        StartedSdk.waitFor(() -> view.getChildCount() == 1);
        assertSame(view.wrapper.getRealBannerView(), view.getChildAt(0));
        view.destroy();
    }

    @Test
    public void refreshReplacesTheBanner() throws Exception {
        BannerRegistry.BannerHolder holder = show(1, null);
        BannerView view = holder.adView;
        View first = view.getChildAt(0);
        // The interval's end, as the scheduler would run it after 15 s.
        view.refreshScheduler.refreshTask.run();
        // Exactly one child afterwards shows the old banner was replaced, not stacked.
        StartedSdk.waitFor(() -> view.getChildAt(0) != first);
        assertNotNull(view.getChildAt(0));
        assertEquals(1, view.getChildCount());
        StartedSdk.waitFor(() -> callbacks.stream().filter(c -> c.startsWith("onShow")).count() == 2);
        // A refresh adds a second onShow but no new onRequestStart or onLoad.
        assertEquals(List.of("onRequestStart 1", "onLoad 1", "onShow 1 AppLovin", "onShow 1 AppLovin"), callbacks);
        destroy(holder);
    }

    @Test
    public void noFillIsAnErrorAndDropsTheBanner() throws Exception {
        BannerRegistry.BannerHolder holder = show(2, null);
        assertEquals(List.of("onRequestStart 2", "onError 2 NO_FILL"), callbacks);
        // The failed banner destroys itself without any destroyBanner call.
        StartedSdk.waitFor(() -> holder.adView.destroyed.get());
        assertNull(holder.adView.getParent());
        assertFalse(BannerRegistry.banners.containsKey(2));
    }

    @Override
    public void onRequestStart(String placementId) {
        callbacks.add("onRequestStart " + placementId);
    }

    @Override
    public void onLoad(String placementId) {
        callbacks.add("onLoad " + placementId);
    }

    @Override
    public void onError(String placementId, BannerError error) {
        // Records the failure kind, such as NO_FILL, which show() waits for.
        callbacks.add("onError " + placementId + " " + error.getFailure());
    }

    @Override
    public void onClick(String placementId) {
        callbacks.add("onClick " + placementId);
    }

    @Override
    public void onShow(String placementId, ImpressionData impressionData) {
        // Records the rendering SDK name from the impression data, which show() matches.
        callbacks.add("onShow " + placementId + " " + impressionData.getRenderingSdk());
    }
}
