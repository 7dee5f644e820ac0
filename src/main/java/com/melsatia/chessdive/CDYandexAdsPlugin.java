/*
 * Exposes rewarded ads to the web page through two plugin calls: preloadRewarded starts a load,
 * and showRewarded shows a loaded ad or explains why it could not. The loader, the loaded ad, the
 * unit id, the loading and showing flags and the last close time are shared, and they are changed
 * only inside tasks posted to mainHandler and inside SDK listeners. showRewarded never waits for a
 * load. If no ad for the requested unit is ready, it starts a load and answers not_loaded, so the
 * page has to ask again. After an ad closes or fails to show, the same unit is reloaded and the
 * page receives a cd:adClosed window event.
 */
package com.melsatia.chessdive;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

@CapacitorPlugin(name = "CDYandexAds")
public class CDYandexAdsPlugin extends Plugin {

  /**
   * Main-thread handler. Both plugin calls post their work here, so the SDK calls and the shared
   * fields are used from the UI thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Window after a close or a failed show during which showRewarded refuses with cooldown. For
   * example, a close at 10000 ms followed by a call at 13000 ms gives 3000 < 5000, so the call is
   * refused; a call at 15000 ms goes through.
   */
  private static final long POST_CLOSE_COOLDOWN_MS = 5000L; // 5 секунд

  private RewardedAdLoader rewardedAdLoader = null;
  private RewardedAd rewardedAd = null;

  /**
   * Unit of the most recent load request. An ad is shown only when the requested unit equals this
   * value.
   */
  private String lastUnitId = null;
  /**
   * Set by startLoad and cleared by either load-listener callback.
   */
  private boolean loading = false;
  private boolean showing = false;
  /**
   * Zero means nothing has closed yet, and the cooldown check skips on zero.
   */
  private long lastClosedAt = 0L;

  @Override
  public void load() {
    super.load();
    // SDK initialisation runs on the main thread. A failure is swallowed so the plugin still
    // loads.
    mainHandler.post(() -> {
      try {
        MobileAds.initialize(getContext(), () -> {});
      } catch (Throwable ignored) {}
    });
  }

  /**
   * Returns the first non-empty value among four accepted keys, or "" when none is set, and
   * callers treat "" as a missing unit. For example, {unitId:"", adUnitId:"x"} gives "x".
   */
  private String pickUnitId(PluginCall call) {
    String unitId = call.getString("unitId");
    if (unitId == null || unitId.isEmpty()) unitId = call.getString("adUnitId");
    if (unitId == null || unitId.isEmpty()) unitId = call.getString("placementId");
    if (unitId == null || unitId.isEmpty()) unitId = call.getString("id");
    return unitId == null ? "" : unitId;
  }

  /**
   * Builds the loader only once. A failed load clears only the loading flag and leaves rewardedAd
   * null, so the next show starts a fresh load.
   */
  private void ensureLoader() {
    if (rewardedAdLoader != null) return;
    rewardedAdLoader = new RewardedAdLoader(getContext());
    rewardedAdLoader.setAdLoadListener(new RewardedAdLoadListener() {
      @Override
      public void onAdLoaded(RewardedAd ad) {
        rewardedAd = ad;
        loading = false;
      }
      @Override
      public void onAdFailedToLoad(AdRequestError error) {
        loading = false;
      }
    });
  }

  /**
   * Also clears showing, so callers use it only when no ad is on screen or after the ad has
   * closed.
   */
  private void destroyRewardedAd() {
    try {
      if (rewardedAd != null) rewardedAd.setAdEventListener(null);
    } catch (Throwable ignored) {}
    rewardedAd = null;
    showing = false;
  }

  /**
   * A repeat request for the unit already loading is ignored. A different unit starts a new
   * request on a new loader, so the old unit's late answer is dropped, and any loaded ad that is
   * not on screen is dropped first, so rewardedAd always belongs to lastUnitId.
   */
  private void startLoad(String unitId) {
    if (unitId.isEmpty()) return;
    if (loading && unitId.equals(lastUnitId)) return;
    if (loading && rewardedAdLoader != null) {
      rewardedAdLoader.setAdLoadListener(null);
      rewardedAdLoader = null;
      ensureLoader();
    }

    loading = true;
    lastUnitId = unitId;

    if (!showing) destroyRewardedAd();

    // Every caller runs ensureLoader first, so the loader is normally present here.
    if (rewardedAdLoader != null) {
      AdRequestConfiguration cfg = new AdRequestConfiguration.Builder(unitId).build();
      rewardedAdLoader.loadAd(cfg);
    }
  }

  /**
   * Work is posted to the WebView so that focus and the script run on its thread once the ad
   * screen is gone.
   */
  private void restoreWebViewFocus() {
    try {
      WebView wv = getBridge().getWebView();
      if (wv != null) {
        wv.post(() -> {
          try { wv.requestFocus(); } catch (Throwable ignored) {}
          // сообщаем странице, что реклама закрыта
          try {
            wv.evaluateJavascript(
              "try{window.dispatchEvent(new Event('cd:adClosed'));}catch(e){}",
              null
            );
          } catch (Throwable ignored) {}
        });
      }
    } catch (Throwable ignored) {}
  }

  @PluginMethod
  public void preloadRewarded(PluginCall call) {
    // An empty unit is answered at once. Otherwise the answer comes after the load is started, not
    // after it finishes, and started:true is also returned when a load for the same unit is
    // already running.
    String unitId = pickUnitId(call);
    if (unitId.isEmpty()) {
      JSObject r = new JSObject();
      r.put("ok", false);
      r.put("error", "no_unitId");
      call.resolve(r);
      return;
    }

    mainHandler.post(() -> {
      ensureLoader();
      startLoad(unitId);

      JSObject r = new JSObject();
      r.put("ok", true);
      r.put("started", true);
      call.resolve(r);
    });
  }

  @PluginMethod
  public void showRewarded(PluginCall call) {
    String unitId = pickUnitId(call);
    if (unitId.isEmpty()) {
      JSObject r = new JSObject();
      r.put("ok", false);
      r.put("shown", false);
      r.put("error", "no_unitId");
      call.resolve(r);
      return;
    }

    mainHandler.post(() -> {
      // Checks run in this order: activity, busy, cooldown, then loaded. A refused busy or
      // cooldown call therefore starts no load.
      if (getActivity() == null) {
        JSObject r = new JSObject();
        r.put("ok", false);
        r.put("shown", false);
        r.put("error", "no_activity");
        call.resolve(r);
        return;
      }

      long now = System.currentTimeMillis();

      if (showing) {
        JSObject r = new JSObject();
        r.put("ok", false);
        r.put("shown", false);
        r.put("reason", "busy");
        // дублируем как bool
        r.put("busy", true);
        call.resolve(r);
        return;
      }

      if (lastClosedAt > 0 && (now - lastClosedAt) < POST_CLOSE_COOLDOWN_MS) {
        JSObject r = new JSObject();
        r.put("ok", false);
        r.put("shown", false);
        r.put("reason", "cooldown");
        // дублируем как bool
        r.put("cooldown", true);
        call.resolve(r);
        return;
      }

      // A different unit makes startLoad drop the other unit's idle ad and request this one. The
      // caller still gets not_loaded and must call again.
      if (rewardedAd == null || lastUnitId == null || !unitId.equals(lastUnitId)) {
        ensureLoader();
        startLoad(unitId);

        JSObject r = new JSObject();
        r.put("ok", false);
        r.put("shown", false);
        r.put("reason", "not_loaded");
        call.resolve(r);
        return;
      }

      // Captured so that the listener and show() use this ad even if a load finishing meanwhile
      // replaces rewardedAd.
      final RewardedAd ad = rewardedAd;

      // Set before show() so that an overlapping call is refused as busy.
      showing = true;

      ad.setAdEventListener(new RewardedAdEventListener() {
        @Override public void onAdShown() {}
        @Override public void onAdClicked() {}
        @Override public void onAdImpression(ImpressionData impressionData) {}
        // The reward event is ignored, and no answer to the page carries reward data.
        @Override public void onRewarded(Reward reward) {}

        @Override
        public void onAdDismissed() {
          showing = false;
          lastClosedAt = System.currentTimeMillis();

          destroyRewardedAd();
          ensureLoader();
          startLoad(unitId);

          restoreWebViewFocus();
        }

        @Override
        public void onAdFailedToShow(AdError error) {
          showing = false;
          lastClosedAt = System.currentTimeMillis();

          destroyRewardedAd();
          ensureLoader();
          startLoad(unitId);

          restoreWebViewFocus();
        }
      });

      // shown:true is resolved once show() returns, without waiting for the close. The page learns
      // about the close only through cd:adClosed.
      try {
        ad.show(getActivity());

        JSObject r = new JSObject();
        r.put("ok", true);
        r.put("shown", true);
        call.resolve(r);

      } catch (Throwable t) {
        // Same cleanup as a failed show. String.valueOf turns a null message into "null".
        showing = false;
        lastClosedAt = System.currentTimeMillis();

        destroyRewardedAd();
        ensureLoader();
        startLoad(unitId);

        restoreWebViewFocus();

        JSObject r = new JSObject();
        r.put("ok", false);
        r.put("shown", false);
        r.put("error", String.valueOf(t.getMessage()));
        call.resolve(r);
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Cleanup is posted to the main thread like every other state change. Removing the listener
    // stops a pending load from setting rewardedAd.
    mainHandler.post(() -> {
      destroyRewardedAd();
      if (rewardedAdLoader != null) {
        try { rewardedAdLoader.setAdLoadListener(null); } catch (Throwable ignored) {}
        rewardedAdLoader = null;
      }
    });
    super.handleOnDestroy();
  }
}
