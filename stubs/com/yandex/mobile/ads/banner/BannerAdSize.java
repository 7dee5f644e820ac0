// Stand-in for the Yandex Mobile Ads SDK class BannerAdSize.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public class BannerAdSize {
    private BannerAdSize() {}

    public static BannerAdSize stickySize(Context context, int widthDp) {
        return new BannerAdSize();
    }
}
