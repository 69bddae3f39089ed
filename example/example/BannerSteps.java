/*
 * Picks from the fetched configuration the banner placement with the shortest positive refresh
 * interval and installs a listener that counts shows and clicks. It then shows the banner and
 * clicks the first network view. Next it waits for a refresh to replace that view, and finally
 * hides and destroys the banner, printing its state at each stage. The counters are one-element
 * arrays so the anonymous listener can update them while the wait conditions read them. The
 * listener is cleared at the end so later steps do not print banner callbacks.
 */
package example;

import android.view.View;
import android.view.ViewGroup;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;

import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import adserver.StandInAdServer;
import app.banner.BannerRegistry;
import app.banner.BannerView;
import app.mediation.parser.Placement;

/**
 * Shows the config's banner placement with the shortest refresh interval at the bottom of the
 * activity, lets one refresh happen, hides and destroys it, and prints the host's banner callbacks
 * and where the banner sits in the view tree.
 */
public class BannerSteps {

    public static void run(ExampleActivity activity, StandInAdServer server) throws Exception {
        Placement placement = null;
        // Example: banner intervals of 0, 30 and 15 give the 15 s placement; 0 is excluded, and
        // because the comparison is strict, a tie keeps the first one met.
        for (Placement p : MediationManager.getInstance().getMediateEndpointRequester().getConfigurationFuture().get().getMediateResponseParser().placements.values()) {
            if (p.adType == Constants.AdType.BANNER && p.bannerRefreshInterval > 0
                    && (placement == null || p.bannerRefreshInterval < placement.bannerRefreshInterval)) {
                placement = p;
            }
        }
        if (placement == null) {
            ExampleLauncher.print("banner: no refreshing banner placement in the configuration");
            return;
        }
        final int id = placement.id;
        ExampleLauncher.print("banner placement " + id + " \"" + placement.name + "\", refresh every "
                + placement.bannerRefreshInterval + " s");
        // One-element arrays, because the anonymous listener and the lambdas may only capture
        // effectively final locals.
        final int[] shows = {0};
        final int[] clicks = {0};
        // Holds the time of the first and second show for the refresh interval that is printed
        // later.
        final long[] showTimes = new long[2];
        FairBid.banner.listener.set(new BannerListener() {
            @Override
            public void onRequestStart(String placementId) {
                ExampleLauncher.print("banner callback onRequestStart " + placementId);
            }

            @Override
            public void onLoad(String placementId) {
                ExampleLauncher.print("banner callback onLoad " + placementId);
            }

            @Override
            public void onError(String placementId, BannerError error) {
                ExampleLauncher.print("banner callback onError " + placementId + " " + error.getFailure() + ": " + error.getErrorMessage());
            }

            @Override
            public void onClick(String placementId) {
                clicks[0]++;
                ExampleLauncher.print("banner callback onClick " + placementId);
            }

            @Override
            public void onShow(String placementId, ImpressionData impressionData) {
                // shows is post-incremented: the first show writes index 0, the second index 1,
                // and every later show overwrites index 1.
                showTimes[Math.min(shows[0]++, 1)] = System.currentTimeMillis();
                ExampleLauncher.print("banner callback onShow " + placementId + " filled by " + impressionData.getRenderingSdk()
                        + " (net payout " + impressionData.getNetPayout() + ", impression depth " + impressionData.getImpressionDepth() + ")");
            }
        });

        BannerRegistry.showBanner(id, new BannerOptions(), activity);
        // Reads the holder that showBanner registered under the placement id.
        BannerRegistry.BannerHolder holder = BannerRegistry.banners.get(id);
        BannerView banner = holder.adView;
        // The width check makes place() read a laid-out size rather than 0x0.
        ExampleLauncher.waitFor(() -> shows[0] == 1 && banner.getWidth() > 0);
        place("shown", banner);

        // Kept so the refresh can be detected as a different child view, not just as a second
        // onShow.
        View first = banner.getChildAt(0);
        first.performClick();
        ExampleLauncher.waitFor(() -> clicks[0] == 1);
        // The deadline is the refresh interval plus 20 s, for example 50 s for a 30 s interval.
        waitLong(() -> shows[0] == 2 && banner.getChildAt(0) != first, placement.bannerRefreshInterval + 20);
        // Example: shows 30 400 ms apart print 30 s, because the difference is divided by 1000.0
        // and then rounded.
        ExampleLauncher.print("banner refreshed " + Math.round((showTimes[1] - showTimes[0]) / 1000.0) + " s after the first show: "
                + "network view replaced, the old one " + (first.getParent() == null ? "removed" : "still attached"));
        // The new network view must be laid out before place() prints its size.
        ExampleLauncher.waitFor(() -> banner.getChildAt(0).getWidth() > 0);
        place("refreshed", banner);

        BannerRegistry.hideBanner(id);
        // Hiding takes the banner out of its parent; the printout then reports whether the network
        // banner is still held and whether refresh is paused.
        ExampleLauncher.waitFor(() -> banner.getParent() == null);
        ExampleLauncher.print("banner hidden: parent " + banner.getParent() + ", still loaded " + (banner.wrapper != null)
                + ", refresh paused " + banner.visibilityPauseSignal.isPaused());

        BannerRegistry.destroyBanner(id);
        // Waits for the destroyed flag before reporting whether the network banner was released
        // and whether the placement is still in the registry.
        ExampleLauncher.waitFor(() -> banner.destroyed.get());
        ExampleLauncher.print("banner destroyed: parent " + banner.getParent() + ", network banner released " + (banner.wrapper == null)
                + ", placement still registered " + BannerRegistry.banners.containsKey(id));
        FairBid.banner.listener.set(null);
    }

    /**
     * Prints the banner's parent, size and position on screen, and the network view inside it.
     */
    static void place(String when, BannerView banner) {
        // The parent is cast to ViewGroup, and its resource name is looked up from its id.
        ViewGroup parent = (ViewGroup) banner.getParent();
        int[] at = new int[2];
        // Fills at with the banner's x and y on screen.
        banner.getLocationOnScreen(at);
        View ad = banner.getChildAt(0);
        ExampleLauncher.print("banner " + when + ": in " + parent.getClass().getSimpleName() + " "
                + parent.getResources().getResourceName(parent.getId()) + " (" + parent.getWidth() + "x" + parent.getHeight() + ")"
                + " of " + banner.getContext().getClass().getSimpleName()
                + ", size " + banner.getWidth() + "x" + banner.getHeight() + " at " + at[0] + "," + at[1]
                + "; holds " + ad.getClass().getSimpleName() + " " + ad.getWidth() + "x" + ad.getHeight());
    }

    /**
     * ExampleLauncher.waitFor gives up after 20 s; this waits up to the given seconds in slices.
     */
    static void waitLong(BooleanSupplier condition, long seconds) throws Exception {
        // Works in slices of at most 10 s, each one a waitFor that ends when the condition holds
        // or the slice runs out, so no single waitFor reaches its own timeout. Example: 50 s gives
        // five 10 s slices, and then the deadline check throws.
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new TimeoutException("The banner example timed out");
            }
            long sliceEnd = Math.min(deadline, System.currentTimeMillis() + 10000);
            ExampleLauncher.waitFor(() -> condition.getAsBoolean() || System.currentTimeMillis() >= sliceEnd);
        }
    }
}
