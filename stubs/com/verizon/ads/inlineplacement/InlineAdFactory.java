/*
 * Stand-in for the Verizon Ads SDK's InlineAdFactory, for builds and tests without the real SDK:
 * load answers onLoaded with an InlineAdView of the first requested size, or onError when the
 * placement id contains "nofill", on the main looper after the call returns.
 */
package com.verizon.ads.inlineplacement;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.verizon.ads.ErrorInfo;
import com.verizon.ads.RequestMetadata;

import java.util.List;

public class InlineAdFactory {
    private final Context context;
    private final String placementId;
    private final List<AdSize> adSizes;
    private final InlineAdFactoryListener listener;
    public RequestMetadata requestMetadata;

    public InlineAdFactory(Context context, String placementId, List<AdSize> adSizes, InlineAdFactoryListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.adSizes = adSizes;
        this.listener = listener;
    }

    public void setRequestMetaData(RequestMetadata requestMetadata) {
        this.requestMetadata = requestMetadata;
    }

    public void load(InlineAdView.InlineAdListener adListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId.contains("nofill")) {
                listener.onError(this, new ErrorInfo("No fill", 0));
            } else {
                listener.onLoaded(this, new InlineAdView(context, adSizes.get(0), adListener));
            }
        });
    }

    public interface InlineAdFactoryListener {
        void onLoaded(InlineAdFactory factory, InlineAdView inlineAdView);

        void onError(InlineAdFactory factory, ErrorInfo errorInfo);

        void onCacheLoaded(InlineAdFactory factory, int numRequested, int numReceived);

        void onCacheUpdated(InlineAdFactory factory, int cacheSize);
    }
}
