package com.melsatia.chessdive;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import com.getcapacitor.BridgeActivity;
import com.yandex.mobile.ads.common.MobileAds;

public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // --- Register plugins before super.onCreate() ---
    try {
      // Plugins have to be registered before super.onCreate builds the bridge. A failure to
      // register ExportIO is ignored.
      registerPlugin(ExportIOPlugin.class);
    } catch (Throwable t) {
      // ignore
    }

    // Rewarded ads plugin
    registerPlugin(com.melsatia.chessdive.ads.CDYandexAdsPlugin.class);

    super.onCreate(savedInstanceState);

    // Initialize the ads SDK.
    try {
      // Any failure to initialise the ads SDK is swallowed, and startup continues.
      MobileAds.initialize(this, () -> {});
    } catch (Exception ignored) {}

    // Navigation bar color and icon appearance.
    try {
      Window window = getWindow();
      if (window != null) {
        window.setNavigationBarColor(0xFFBB5747);

        // Turn off light navigation bar appearance.
        if (Build.VERSION.SDK_INT >= 30) {
          WindowInsetsController controller = window.getInsetsController();
          if (controller != null) {
            controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
          }
        } else if (Build.VERSION.SDK_INT >= 26) {
          View decor = window.getDecorView();
          int flags = decor.getSystemUiVisibility();
          flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
          decor.setSystemUiVisibility(flags);
        }

        // Disable the system contrast scrim on the navigation bar.
        window.setNavigationBarContrastEnforced(false);
      }
    } catch (Throwable ignored) {}
  }
}
