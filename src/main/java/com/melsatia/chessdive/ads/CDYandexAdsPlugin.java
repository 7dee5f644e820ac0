/*
 * Connects a Capacitor web app to the Yandex Mobile Ads SDK for rewarded and interstitial ads.
 * Each ad kind has its own matching set of fields and methods. A loader is built on first use, and
 * its load listener stores the ready ad. A show request either displays that ad or holds the JS
 * call until the next load finishes. While an ad is on screen, the JS call sits in a pending field
 * and is resolved from the ad's event listener when the ad closes or fails; the same ad unit is
 * then loaded again.
 */
package com.melsatia.chessdive.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

@CapacitorPlugin(name = "CDYandexAds")
public class CDYandexAdsPlugin extends Plugin {

    private static final String TAG = "CDYandexAds";
    /**
     * Each log call is wrapped so that an exception thrown while logging is swallowed and never
     * reaches plugin code.
     */
    private static void d(String s) { try { Log.d(TAG, s);} catch (Exception ignored) {} }
    private static void w(String s) { try { Log.w(TAG, s);} catch (Exception ignored) {} }

    /**
     * Handler bound to the main looper, so ad display and deferred auto-shows run on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // state
    private RewardedAd rewardedAd = null;
    private RewardedAdLoader rewardedLoader = null;
    /**
     * The last ad unit requested. Reloads after a show use it, and so does showRewarded when no id
     * is given. It is empty until the first load.
     */
    private String lastRewardedId = "";
    private PluginCall pendingRewardedShow = null; // show(), ожидающий resolve по показу
    private PluginCall pendingRewardedAutoShow = null; // когда вызвали show(), но реклама еще не была загружена
    /**
     * Reset to false when each show starts and read on dismissal to report whether the reward was
     * earned.
     */
    private boolean pendingRewarded = false; // onRewarded вызвали
    /**
     * The reward captured by onRewarded. Its amount and type are copied into the show result and
     * then cleared.
     */
    private Reward pendingRewardObj = null;

    /**
     * Interstitial counterparts of the rewarded fields, with the same roles but no reward
     * tracking.
     */
    private InterstitialAd interstitialAd = null;
    private InterstitialAdLoader interstitialLoader = null;
    private String lastInterstitialId = "";
    private PluginCall pendingInterstitialShow = null;
    private PluginCall pendingInterstitialAutoShow = null;

    /**
     * The first call builds the loader and attaches one load listener; later calls return at once.
     * This listener is the only place where a loaded ad is stored into rewardedAd.
     */
    private void ensureRewardedLoader() {
        if (rewardedLoader != null) return;
        rewardedLoader = new RewardedAdLoader(getContext());
        rewardedLoader.setAdLoadListener(new RewardedAdLoadListener() {
            @Override public void onAdLoaded(@NonNull RewardedAd ad) {
                d("rewarded:onAdLoaded");
                rewardedAd = ad;

                // если до этого был showRewarded, покажем автоматически
                if (pendingRewardedAutoShow != null) {
                    // The call is taken out of the field before posting, so a later load event
                    // finds nothing parked and does not show it again.
                    final PluginCall pc = pendingRewardedAutoShow;
                    pendingRewardedAutoShow = null;
                    main.post(() -> showRewardedInternal(pc));
                }
            }

            @Override public void onAdFailedToLoad(@NonNull AdRequestError error) {
                w("rewarded:onAdFailedToLoad: " + error);
                rewardedAd = null;

                if (pendingRewardedAutoShow != null) {
                    final PluginCall pc = pendingRewardedAutoShow;
                    pendingRewardedAutoShow = null;
                    // A parked show that cannot get an ad is rejected with "failedToLoad". Preload
                    // calls were already resolved and are not affected.
                    pc.reject("failedToLoad");
                }
            }
        });
        d("rewarded:loader ready");
    }

    private void loadRewarded(String adUnitId) {
        ensureRewardedLoader();
        lastRewardedId = adUnitId;
        try {
            // The previous ad is dropped first. Until the new one loads, show calls take the
            // load-then-show path.
            rewardedAd = null;
            AdRequestConfiguration cfg = new AdRequestConfiguration.Builder(adUnitId).build();
            rewardedLoader.loadAd(cfg);
        } catch (Exception e) {
            w("rewarded:load exception: " + e);
        }
    }

    @PluginMethod
    public void preloadRewarded(PluginCall call) {
        String adUnitId = call.getString("adUnitId", "");
        if (adUnitId == null || adUnitId.isEmpty()) { call.reject("adUnitId empty"); return; }
        loadRewarded(adUnitId);
        // Resolves {ok: true} as soon as the request is sent, not when the ad is ready. A load
        // failure reaches only the log or a parked show call.
        JSObject ok = new JSObject(); ok.put("ok", true); call.resolve(ok);
    }

    /**
     * Rejects with "Activity null", "busy", "not loaded" or "failedToLoad", and otherwise resolves
     * once the ad closes. A supplied adUnitId is used only when no ad is ready; if one is loaded,
     * that ad is shown whatever id was passed.
     */
    @PluginMethod
    public void showRewarded(PluginCall call) {
        if (getActivity() == null) { call.reject("Activity null"); return; }
        
        String adUnitId = call.getString("adUnitId", ""); // необязательно, но если задан — применим
        // Example: after preloadRewarded with unit A, calling showRewarded({}) with no cached ad
        // reloads A and parks the call.
        if (adUnitId == null || adUnitId.isEmpty()) adUnitId = lastRewardedId;

        // если предыдущее показать ещё не завершилось — отклоняем
        if (pendingRewardedShow != null || pendingRewardedAutoShow != null) {
            call.reject("busy");
            return;
        }

        if (rewardedAd == null) {
            // догружаем и покажем по onAdLoaded
            if (adUnitId == null || adUnitId.isEmpty()) { call.reject("not loaded"); return; }
            pendingRewardedAutoShow = call;
            loadRewarded(adUnitId);
            return;
        }

        showRewardedInternal(call);
    }

    /**
     * Called directly from showRewarded or posted from onAdLoaded, so it checks the activity and
     * the ad again. Each show sets a fresh event listener whose callbacks resolve this call.
     */
    private void showRewardedInternal(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) { call.reject("Activity null"); return; }
        RewardedAd ad = rewardedAd;
        if (ad == null) { call.reject("not loaded"); return; }

        // Clears reward state left from an earlier show, so its reward cannot leak into this
        // result.
        pendingRewardedShow = call;
        pendingRewarded = false;
        pendingRewardObj = null;

        ad.setAdEventListener(new RewardedAdEventListener() {
            @Override public void onAdShown() { d("rewarded:onAdShown"); }
            @Override public void onAdFailedToShow(@NonNull AdError error) {
                w("rewarded:onAdFailedToShow: " + error);
                rewardedAd = null;
                // The reload starts before the call is resolved, so the next show finds a request
                // in flight or an ad ready.
                if (lastRewardedId != null && !lastRewardedId.isEmpty()) loadRewarded(lastRewardedId);
                finishRewarded(false);
            }
            @Override public void onAdDismissed() {
                d("rewarded:onAdDismissed");
                rewardedAd = null;
                // подгружаем следующую
                if (lastRewardedId != null && !lastRewardedId.isEmpty()) loadRewarded(lastRewardedId);
                // Closing the ad reports rewarded true only if onRewarded fired during this show.
                finishRewarded(pendingRewarded);
            }
            @Override public void onRewarded(@NonNull Reward reward) {
                pendingRewarded = true;
                pendingRewardObj = reward;
            }
            @Override public void onAdClicked() {}
            @Override public void onAdImpression(@Nullable ImpressionData impressionData) {}
        });

        // If show throws, the ad is discarded and the call resolves with rewarded false instead of
        // being rejected. This path starts no reload.
        main.post(() -> {
            try { ad.show(activity); }
            catch (Exception e) { rewardedAd = null; finishRewarded(false); }
        });
    }

    /**
     * Takes and clears the pending call first, so repeated callbacks resolve it at most once.
     * Example: a finished view with a reward of 10 "coins" resolves {rewarded: true, amount: 10,
     * type: "coins"}, and a skipped view resolves {rewarded: false}.
     */
    private void finishRewarded(boolean rewarded) {
        PluginCall pc = pendingRewardedShow;
        pendingRewardedShow = null;
        JSObject res = new JSObject();
        res.put("rewarded", rewarded);
        try {
            if (pendingRewardObj != null) {
                // The amount read has its own guard, so a failure there still lets the type be
                // added.
                try { res.put("amount", pendingRewardObj.getAmount()); } catch (Exception ignored) {}
                res.put("type", pendingRewardObj.getType());
            }
        } catch (Exception ignored) {}
        pendingRewardObj = null;
        if (pc != null) pc.resolve(res);
    }


    /**
     * Same lazy, single-listener setup as the rewarded loader. It feeds interstitialAd and any
     * parked interstitial show call.
     */
    private void ensureInterstitialLoader() {
        if (interstitialLoader != null) return;
        interstitialLoader = new InterstitialAdLoader(getContext());
        interstitialLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override public void onAdLoaded(@NonNull InterstitialAd ad) {
                d("int:onAdLoaded");
                interstitialAd = ad;

                if (pendingInterstitialAutoShow != null) {
                    final PluginCall pc = pendingInterstitialAutoShow;
                    pendingInterstitialAutoShow = null;
                    main.post(() -> showInterstitialInternal(pc));
                }
            }

            @Override public void onAdFailedToLoad(@NonNull AdRequestError error) {
                w("int:onAdFailedToLoad: " + error);
                interstitialAd = null;

                if (pendingInterstitialAutoShow != null) {
                    final PluginCall pc = pendingInterstitialAutoShow;
                    pendingInterstitialAutoShow = null;
                    pc.reject("failedToLoad");
                }
            }
        });
        d("int:loader ready");
    }

    /**
     * Records the reload target, drops the current ad and starts an async request whose result
     * reaches the load listener.
     */
    private void loadInterstitial(String adUnitId) {
        ensureInterstitialLoader();
        lastInterstitialId = adUnitId;
        try {
            interstitialAd = null;
            AdRequestConfiguration cfg = new AdRequestConfiguration.Builder(adUnitId).build();
            interstitialLoader.loadAd(cfg);
        } catch (Exception e) { w("int:load exception: " + e); }
    }

    /**
     * Resolves {ok: true} once the request is sent, without waiting for the ad.
     */
    @PluginMethod
    public void preloadInterstitial(PluginCall call) {
        String adUnitId = call.getString("adUnitId", "");
        if (adUnitId == null || adUnitId.isEmpty()) { call.reject("adUnitId empty"); return; }
        loadInterstitial(adUnitId);
        JSObject ok = new JSObject(); ok.put("ok", true); call.resolve(ok);
    }

    /**
     * Follows the same flow and rejection reasons as showRewarded. It resolves {shown: true} on
     * dismissal and {shown: false} when showing fails.
     */
    @PluginMethod
    public void showInterstitial(PluginCall call) {
        if (getActivity() == null) { call.reject("Activity null"); return; }

        String adUnitId = call.getString("adUnitId", "");
        if (adUnitId == null || adUnitId.isEmpty()) adUnitId = lastInterstitialId;

        if (pendingInterstitialShow != null || pendingInterstitialAutoShow != null) {
            call.reject("busy");
            return;
        }
        if (interstitialAd == null) {
            if (adUnitId == null || adUnitId.isEmpty()) { call.reject("not loaded"); return; }
            pendingInterstitialAutoShow = call;
            loadInterstitial(adUnitId);
            return;
        }
        showInterstitialInternal(call);
    }

    /**
     * Sets a listener for each show, parks the call and posts the display to the main thread,
     * without reward tracking.
     */
    private void showInterstitialInternal(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) { call.reject("Activity null"); return; }
        InterstitialAd ad = interstitialAd;
        if (ad == null) { call.reject("not loaded"); return; }

        pendingInterstitialShow = call;

        ad.setAdEventListener(new InterstitialAdEventListener() {
            @Override public void onAdShown() { d("int:onAdShown"); }
            @Override public void onAdFailedToShow(@NonNull AdError error) {
                w("int:onAdFailedToShow: " + error);
                interstitialAd = null;
                if (lastInterstitialId != null && !lastInterstitialId.isEmpty()) loadInterstitial(lastInterstitialId);
                finishInterstitial(false);
            }
            @Override public void onAdDismissed() {
                d("int:onAdDismissed");
                // Detaches the event listener from the ad currently held in the field before
                // clearing that field.
                try { if (interstitialAd != null) interstitialAd.setAdEventListener(null); } catch (Exception ignored) {}
                interstitialAd = null;
                if (lastInterstitialId != null && !lastInterstitialId.isEmpty()) loadInterstitial(lastInterstitialId);
                // Dismissal is the only success signal, so it counts as shown.
                finishInterstitial(true);
            }
            @Override public void onAdClicked() {}
            @Override public void onAdImpression(@Nullable ImpressionData impressionData) {}
        });

        main.post(() -> {
            try { ad.show(activity); }
            catch (Exception e) { interstitialAd = null; finishInterstitial(false); }
        });
    }

    /**
     * Takes and clears the pending call so it resolves only once. The result carries only the
     * shown flag.
     */
    private void finishInterstitial(boolean shown) {
        PluginCall pc = pendingInterstitialShow;
        pendingInterstitialShow = null;
        JSObject res = new JSObject();
        res.put("shown", shown);
        if (pc != null) pc.resolve(res);
    }
}
