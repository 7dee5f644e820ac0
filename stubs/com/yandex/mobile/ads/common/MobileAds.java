// Stand-in for the Yandex Mobile Ads SDK class MobileAds.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MobileAds {
    /**
     * This only logs and reports completion on the main thread, while the SDK does real setup
     * first.
     */
    public static void initialize(Context context, InitializationListener listener) {
        Log.i("MobileAds", "initialize");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInitializationCompleted();
        });
    }
}
