package ab;

import android.util.Log;

import com.yandex.mobile.ads.common.InitializationListener;

// The ads SDK finished starting (own code under an obfuscated name).
public final class b9_2 implements InitializationListener {
    private final int selector;

    public b9_2(int selector) {
        this.selector = selector;
    }

    @Override
    public void onInitializationCompleted() {
        Log.d("PuzzleApp", "ads initialised (" + selector + ")");
    }
}
