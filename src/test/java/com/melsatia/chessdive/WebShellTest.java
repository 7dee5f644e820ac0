/*
 * Drives the app's main activity under Robolectric and talks to its Capacitor bridge the way the
 * web page does. post() hands a JSON message to the "androidBridge" interface and idles the plugin
 * looper so the plugin method runs; run() then drains the main looper and files each
 * fromNative(...) reply in answers by callback id; call() chains the two. Calls that open a
 * document picker stay unanswered until pick() delivers the activity result. launch() must run
 * first, since it finds the plugin looper and the WebView that every helper uses.
 */
package com.melsatia.chessdive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    /**
     * Plugin id used in the calls, and also the log tag whose messages logged() counts.
     */
    private static final String ADS = "CDYandexAds";
    /**
     * Prefix of the script the bridge evaluates to answer the page; run() cuts it and the closing
     * parenthesis off to get the JSON.
     */
    private static final String JS = "window.Capacitor.fromNative(";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Answers by callback id; a taker removes its entry, so an answer nobody has taken yet (such
     * as a first show while a second one runs) waits here.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * Shadow of the plugin thread's looper; post() idles it so the plugin method has run before
     * the id is returned.
     */
    private ShadowLooper plugins;
    /**
     * Last callback id handed out; pick() takes the answer under this id, so no other post may
     * come between the picker call and its pick().
     */
    private int lastId;

    // The README's start command: the launcher intent naming MainActivity.
    @Before
    public void launch() {
        // Only loopers that appear during setup are candidates, and the one on the thread named
        // "CapacitorPlugins" becomes plugins; if none appears, plugins stays null and post()
        // fails.
        Set<Looper> before = new HashSet<>(ShadowLooper.getAllLoopers());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist afterwards.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (!before.contains(l) && "CapacitorPlugins".equals(l.getThread().getName())) plugins = shadowOf(l);
        }
    }

    // A call as the page posts it, run on the plugin thread; its answer comes with run().
    private String post(String plugin, String method, String options) {
        // Pre-increment, so the first call in a test gets id "1".
        String id = String.valueOf(++lastId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Replies are not read here: the bridge evaluates them on the main looper, which run()
        // drains.
        plugins.idle();
        return id;
    }

    // Runs the main looper task by task, keeping each answer to the page by its callback id.
    private void run() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // One task at a time because the shadow keeps only the last evaluated script; running all
        // tasks at once would lose every answer but the final one.
        while (!main.isIdle()) {
            main.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(JS)) {
                // For "window.Capacitor.fromNative({...})" the substring keeps "{...}", dropping
                // the prefix and the trailing ")".
                JSONObject answer = new JSONObject(js.substring(JS.length(), js.length() - 1));
                answers.put(answer.getString("callbackId"), answer);
            }
        }
    }

    // One call and its answer (null while it is pending).
    private JSONObject call(String plugin, String method, String options) throws Exception {
        String id = post(plugin, method, options);
        run();
        // Null while the call waits, for example on a picker that has no result yet.
        return answers.remove(id);
    }

    // Answers the picker that the last call started; returns that call's answer.
    private JSONObject pick(Intent picker, int resultCode, Intent data) throws Exception {
        // The result goes to the activity as if the picker had returned, and from there to the
        // plugin that started it.
        shadowOf(activity).receiveResult(picker, resultCode, data);
        run();
        // The picker call is taken to be the last one posted, which is why its answer is looked up
        // under lastId.
        return answers.remove(String.valueOf(lastId));
    }

    private Intent picker() {
        // Takes the next activity started for result off the queue; when nothing was started it is
        // null and this throws.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Asserts success first, with the whole answer as the failure message, then returns its data
     * object.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * Asserts failure and returns the error message.
     */
    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * Counts log entries under the ads tag whose message matches exactly; tests compare the count
     * before and after a step to see that a new ad was loaded.
     */
    private static long logged(String message) {
        return ShadowLog.getLogsForTag(ADS).stream().filter(l -> l.msg.equals(message)).count();
    }

    private static void assertRewarded(JSONObject answer) throws Exception {
        // Compares the whole JSON text, so any missing or extra key fails.
        assertEquals("{\"rewarded\":true,\"amount\":1,\"type\":\"reward\"}", data(answer).toString());
    }

    // Start: the bridge, its plugins, the ads SDK and the navigation bar
    @Test
    public void start() {
        // The printed lines report the start state; the assertions after them check it.
        com.getcapacitor.Bridge bridge = activity.getBridge();
        Window window = activity.getWindow();
        System.out.println("title: " + activity.getTitle());
        System.out.println("url: " + shadowOf(webView).getLastLoadedUrl());
        for (String id : new String[] {"ExportIO", ADS}) {
            assertNotNull(id, bridge.getPlugin(id));
            System.out.println("plugin " + id + ": " + bridge.getPlugin(id).getInstance().getClass().getName());
        }
        System.out.printf("navigation bar: #%08X%n", window.getNavigationBarColor());
        // The instance class must be the one in the ads package, not another class registered
        // under the same id.
        assertSame(com.melsatia.chessdive.ads.CDYandexAdsPlugin.class, bridge.getPlugin(ADS).getInstance().getClass());
        assertTrue(ShadowLog.getLogsForTag("MobileAds").stream().anyMatch(l -> l.msg.equals("initialize")));
        // Opaque ARGB value the navigation bar must have after start.
        assertEquals(0xFFBB5747, window.getNavigationBarColor());
        // The light-navigation-bars flag is off, so the bar's icons are drawn light.
        assertEquals(0, window.getInsetsController().getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        assertFalse(window.isNavigationBarContrastEnforced());
    }

    // saveText: write over a longer file, defaults, cancel, missing uri, a file that cannot be written
    @Test
    public void saveText() throws Exception {
        // The file starts longer than what is saved, so the byte check proves the write truncates
        // rather than overwrites in place.
        File file = temp.newFile("game.txt");
        Files.write(file.toPath(), "older and longer content".getBytes(UTF_8));
        Uri uri = Uri.fromFile(file);
        // Null because the answer waits for the picker.
        assertNull(call("ExportIO", "saveText", "{\"text\":\"é…\",\"suggestedName\":\"game.txt\",\"mimeType\":\"text/plain\"}"));
        Intent picker = picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        assertEquals("game.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        JSONObject saved = data(pick(picker, Activity.RESULT_OK, new Intent().setData(uri)));
        assertArrayEquals("é…".getBytes(UTF_8), Files.readAllBytes(file.toPath()));
        assertTrue(saved.getBoolean("ok"));
        assertEquals(uri.toString(), saved.getString("uri"));
        // "é…" is 2 + 3 UTF-8 bytes, hence 5.
        assertEquals(5, saved.getInt("bytes"));

        // Without mimeType and suggestedName the picker gets application/json and
        // chessdive-backup.json.
        assertNull(call("ExportIO", "saveText", "{\"text\":\"{}\"}"));
        picker = picker();
        assertEquals("application/json", picker.getType());
        assertEquals("chessdive-backup.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("saveText cancelled", error(pick(picker, Activity.RESULT_CANCELED, null)));

        assertNull(call("ExportIO", "saveText", "{\"text\":\"{}\"}"));
        // RESULT_OK with no data URI.
        assertEquals("saveText: missing uri", error(pick(picker(), Activity.RESULT_OK, new Intent())));

        assertNull(call("ExportIO", "saveText", "{\"text\":\"{}\"}"));
        // The parent directory does not exist, so opening the file for writing fails.
        Uri nowhere = Uri.fromFile(new File(temp.getRoot(), "missing/game.txt"));
        assertTrue(error(pick(picker(), Activity.RESULT_OK, new Intent().setData(nowhere))).startsWith("saveTextResult error"));
    }

    // openText: given types and the whole of a file larger than one read; the JSON default, cancel, a missing file
    @Test
    public void openText() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each line is "♞" (3 bytes) plus " move ", the digits and a newline: 20000 fixed bytes
        // plus 6890 digit bytes, 26890 in all, which the bytes field must match.
        for (int i = 0; i < 2000; i++) text.append("♞ move ").append(i).append('\n');
        File file = temp.newFile("game.json");
        Files.write(file.toPath(), text.toString().getBytes(UTF_8));
        Uri uri = Uri.fromFile(file);
        assertNull(call("ExportIO", "openText", "{\"mimeTypes\":[\"text/plain\",\"application/json\"]}"));
        Intent picker = picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[] {"text/plain", "application/json"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        JSONObject opened = data(pick(picker, Activity.RESULT_OK, new Intent().setData(uri)));
        assertTrue(opened.getBoolean("ok"));
        assertEquals(uri.toString(), opened.getString("uri"));
        assertEquals(text.toString(), opened.getString("text"));
        assertEquals(file.length(), opened.getLong("bytes"));

        assertNull(call("ExportIO", "openText", "{}"));
        picker = picker();
        // With no mimeTypes the picker is limited to application/json.
        assertEquals("application/json", picker.getType());
        assertEquals("openText cancelled", error(pick(picker, Activity.RESULT_CANCELED, null)));

        assertNull(call("ExportIO", "openText", "{}"));
        // The file does not exist, so reading fails after the pick.
        Uri missing = Uri.fromFile(new File(temp.getRoot(), "missing.json"));
        assertTrue(error(pick(picker(), Activity.RESULT_OK, new Intent().setData(missing))).startsWith("openTextResult error"));
    }

    // Rewarded: not loaded, empty id, failed load, load on show while a second show is busy,
    // preload and show, and the next ad loaded after a dismissal and after a failure to show
    @Test
    public void rewarded() throws Exception {
        // No ad loaded and no unit id to load one.
        assertEquals("not loaded", error(call(ADS, "showRewarded", "{}")));
        // An empty unit id is rejected before any load.
        assertEquals("adUnitId empty", error(call(ADS, "preloadRewarded", "{\"adUnitId\":\"\"}")));
        // A show naming a unit loads first; this unit fails to load and the show fails with it.
        assertEquals("failedToLoad", error(call(ADS, "showRewarded", "{\"adUnitId\":\"bad-unit\"}")));

        // Posted but not run, so this show is still in progress when the next call arrives.
        String first = post(ADS, "showRewarded", "{\"adUnitId\":\"demo-rewarded-2\"}");
        // The second show is refused while the first is busy; this call's run() also completes the
        // first show and stores its answer.
        assertEquals("busy", error(call(ADS, "showRewarded", "{}")));
        assertRewarded(answers.remove(first));

        // Preload then show: the show uses the ad already loaded.
        assertTrue(data(call(ADS, "preloadRewarded", "{\"adUnitId\":\"demo-rewarded-1\"}")).getBoolean("ok"));
        assertRewarded(call(ADS, "showRewarded", "{}"));
        // A loaded ad is shown whatever id the call names: this one was loaded on the dismissal.
        assertRewarded(call(ADS, "showRewarded", "{\"adUnitId\":\"bad-unit\"}"));

        // An ad that fails to show is dropped and the next one loaded.
        long loads = logged("rewarded:onAdLoaded");
        // Once the activity is finishing the ad cannot be shown; the answer is a success with
        // rewarded false, not an error.
        activity.finish();
        assertEquals("{\"rewarded\":false}", data(call(ADS, "showRewarded", "{}")).toString());
        // Exactly one more load after the failed show.
        assertEquals(loads + 1, logged("rewarded:onAdLoaded"));
    }

    // The plugin's other version: a preload while an ad is on screen keeps that ad's dismissal
    @Test
    public void rewardedOtherVersion() throws Exception {
        controller.pause().stop(); // a plugin registers before its activity starts
        // CDYandexAdsPlugin is named without an import, so it resolves to this test's package, not
        // the ads package that start() checks.
        activity.getBridge().registerPlugin(CDYandexAdsPlugin.class);
        controller.start().resume();
        // This class reads the unit under "unitId", not "adUnitId".
        String unit = "{\"unitId\":\"demo-rewarded-1\"}";
        assertTrue(data(call(ADS, "preloadRewarded", unit)).getBoolean("ok"));
        // Show and preload are both posted before the main looper runs, so the preload arrives
        // while the ad is on screen.
        String show = post(ADS, "showRewarded", unit);
        post(ADS, "preloadRewarded", unit);
        run();
        // The preload did not take away the answer of the show in progress.
        assertTrue(data(answers.remove(show)).getBoolean("shown"));
        // A show straight after one that was shown succeeds without showing, giving "cooldown" as
        // the reason.
        assertEquals("cooldown", data(call(ADS, "showRewarded", unit)).optString("reason"));
    }

    // Interstitial: not loaded, preload and show while a second show is busy, a finishing activity and the next load
    @Test
    public void interstitial() throws Exception {
        assertEquals("not loaded", error(call(ADS, "showInterstitial", "{}")));
        // The preload must succeed before a show can find an ad.
        assertTrue(data(call(ADS, "preloadInterstitial", "{\"adUnitId\":\"demo-interstitial-1\"}")).getBoolean("ok"));
        // Posted without running the main looper, so the show is still in progress.
        String first = post(ADS, "showInterstitial", "{}");
        // The second show is refused as busy; its run() also finishes the first show.
        assertEquals("busy", error(call(ADS, "showInterstitial", "{}")));
        assertTrue(data(answers.remove(first)).getBoolean("shown"));

        // Load count before the failed show, to compare after it.
        long loads = logged("int:onAdLoaded");
        // A finishing activity cannot show the ad.
        activity.finish();
        // Answered as a success with shown false, and one more ad is loaded after it.
        assertFalse(data(call(ADS, "showInterstitial", "{}")).getBoolean("shown"));
        assertEquals(loads + 1, logged("int:onAdLoaded"));
    }
}
