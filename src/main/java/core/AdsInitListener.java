/*
 * Receives the ads library's start-up callback and only writes a debug log line when it arrives.
 */
package core;

import android.util.Log;

import com.yandex.mobile.ads.common.InitializationListener;

// The ads SDK finished starting.
public final class AdsInitListener implements InitializationListener {
    @Override
    public void onInitializationCompleted() {
        Log.d("PuzzleApp", "ads initialised");
    }
}
