/*
 * Listens for an auction's Boolean result future and calls BannerView.refresh on the held banner
 * whether the auction won, lost or failed.
 */
package app.banner;

import com.fyber.fairbid.common.concurrency.SettableFuture;

public class AuctionResultCallback implements SettableFuture.Listener<Boolean> {

    public final BannerView banner;

    public AuctionResultCallback(BannerView banner) {
        this.banner = banner;
    }

    @Override
    public void onComplete(Boolean isSuccesfulWin, Throwable throwable) {
        BannerView.refresh(banner);
    }
}
