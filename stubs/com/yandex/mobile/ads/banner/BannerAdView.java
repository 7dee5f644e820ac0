// Stand-in for the Yandex Mobile Ads SDK class BannerAdView.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends View {
    private String adUnitId;
    private BannerAdSize adSize;
    private BannerAdEventListener listener;

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(BannerAdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is fetched here: only the ad unit id's prefix, as set at call time, decides success,
     * while the SDK requests a real ad over the network.
     */
    public void loadAd(AdRequest request) {
        String id = adUnitId;
        new Handler(Looper.getMainLooper()).post(() -> {
            BannerAdEventListener l = listener;
            if (l == null) return;
            if (id != null && (id.startsWith("R-M-") || id.startsWith("demo-"))) l.onAdLoaded();
            else l.onAdFailedToLoad(new AdRequestError(2, "Invalid ad unit id: " + id));
        });
    }

    public void destroy() {
        listener = null;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = adSize == null ? 0 : Math.round(50 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthSpec), resolveSize(h, heightSpec));
    }
}
