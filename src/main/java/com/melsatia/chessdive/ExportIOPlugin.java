/*
 * Lets the page save a string to, or read a string from, a file the user picks in the system
 * document picker. saveText and openText store their call and launch the picker with a request
 * code. handleOnActivityResult then dispatches on that code to handleSaveResult, which writes the
 * stored text as UTF-8 over the file, or to handleOpenResult, which reads the whole file and
 * decodes it as UTF-8. Only one pending call is kept per direction, so a new saveText before the
 * picker returns overwrites the stored call and text.
 */
package com.melsatia.chessdive;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Android implementation of ExportIO for Capacitor:
 * - saveText: SAF (ACTION_CREATE_DOCUMENT)
 * - openText: SAF (ACTION_OPEN_DOCUMENT)
 *
 * Expects JS payload:
 * {
 *   text: string,
 *   suggestedName?: string,
 *   mimeType?: string
 * }
 */
@CapacitorPlugin(name = "ExportIO", requestCodes = {9101, 9102})
public class ExportIOPlugin extends Plugin {

    private static final String TAG = "ExportIO";

    // Same values as requestCodes in the annotation. Results are dispatched on these codes.
    private static final int REQ_SAVE_TEXT = 9101;
    private static final int REQ_OPEN_TEXT = 9102;

    private PluginCall pendingSaveCall = null;
    private PluginCall pendingOpenCall = null;

    // These defaults matter only until the first saveText, which overwrites all three. The text is
    // cleared after every save attempt.
    private String pendingSaveText = "";
    private String pendingSaveMime = "application/json";
    private String pendingSaveName = "chessdive-backup.json";

    @PluginMethod
    public void saveText(PluginCall call) {
        Log.d(TAG, "saveText() called");

        try {
            // One pending save at a time
            pendingSaveCall = call;

            // The null check keeps the text non-null for the later write.
            pendingSaveText = call.getString("text", "");
            if (pendingSaveText == null) pendingSaveText = "";

            pendingSaveMime = call.getString("mimeType", "application/json");
            // The name is only the picker's suggested title, and the user may change it.
            pendingSaveName = call.getString("suggestedName", "chessdive-backup.json");

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(pendingSaveMime);
            intent.putExtra(Intent.EXTRA_TITLE, pendingSaveName);

            // Capacitor Bridge API
            startActivityForResult(call, intent, REQ_SAVE_TEXT);
        } catch (Exception e) {
            Log.e(TAG, "saveText error", e);
            call.reject("saveText error: " + e.getMessage());
        }
    }

    @PluginMethod
    public void openText(PluginCall call) {
        Log.d(TAG, "openText() called");

        try {
            pendingOpenCall = call;

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Reads the optional mimeTypes array. Any read error, a missing array or an empty
            // array leaves null, and the picker then falls back to JSON.
            String[] mimeTypes = null;
            try {
                if (call.getArray("mimeTypes") != null) {
                    int len = call.getArray("mimeTypes").length();
                    if (len > 0) {
                        mimeTypes = new String[len];
                        for (int i = 0; i < len; i++) {
                            mimeTypes[i] = call.getArray("mimeTypes").getString(i);
                        }
                    }
                }
            } catch (Exception ignored) {}

            if (mimeTypes != null && mimeTypes.length > 0) {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            } else {
                // Default to JSON.
                intent.setType("application/json");
            }

            startActivityForResult(call, intent, REQ_OPEN_TEXT);
        } catch (Exception e) {
            Log.e(TAG, "openText error", e);
            call.reject("openText error: " + e.getMessage());
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent handler runs first, and only this plugin's two codes are handled afterwards.
        super.handleOnActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "handleOnActivityResult rc=" + requestCode + " result=" + resultCode);

        // Request codes other than the two above are ignored. The handlers clear the pending
        // fields first, so the calls are kept here for an error thrown after that.
        PluginCall saveCall = pendingSaveCall, openCall = pendingOpenCall;
        try {
            if (requestCode == REQ_SAVE_TEXT) {
                handleSaveResult(resultCode, data);
                return;
            }
            if (requestCode == REQ_OPEN_TEXT) {
                handleOpenResult(resultCode, data);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "handleOnActivityResult error", e);
            if (requestCode == REQ_SAVE_TEXT && saveCall != null) {
                saveCall.reject("saveTextResult error: " + e.getMessage());
                pendingSaveCall = null;
            }
            if (requestCode == REQ_OPEN_TEXT && openCall != null) {
                openCall.reject("openTextResult error: " + e.getMessage());
                pendingOpenCall = null;
            }
        }
    }

    private void handleSaveResult(int resultCode, Intent data) throws Exception {
        // Taking the call and clearing the field first settles each save at most once. A cancelled
        // picker or an absent result intent rejects with cancelled.
        PluginCall call = pendingSaveCall;
        pendingSaveCall = null;
        if (call == null) return;

        if (resultCode != Activity.RESULT_OK || data == null) {
            call.reject("saveText cancelled");
            return;
        }

        Uri uri = data.getData();
        if (uri == null) {
            call.reject("saveText: missing uri");
            return;
        }

        ContentResolver cr = getContext().getContentResolver();

        // Mode "wt" truncates the file, so an existing file is replaced, not appended to. For
        // example, a 10-byte file saved with 4 bytes ends up 4 bytes long.
        try (OutputStream out = cr.openOutputStream(uri, "wt")) {
            if (out == null) {
                call.reject("saveText: cannot open output stream");
                return;
            }

            String t = (pendingSaveText != null) ? pendingSaveText : "";
            // The reported bytes are the UTF-8 length, not the character count, so "é" counts as
            // 2.
            byte[] bytes = t.getBytes(StandardCharsets.UTF_8);

            out.write(bytes);
            out.flush();

            JSObject r = new JSObject();
            r.put("ok", true);
            r.put("uri", uri.toString());
            r.put("bytes", bytes.length);
            call.resolve(r);

        } finally {
            // Runs on success, on an early return and on a thrown write error. An exception then
            // propagates to handleOnActivityResult, which rejects the saved call.
            pendingSaveText = "";
        }
    }

    private void handleOpenResult(int resultCode, Intent data) throws Exception {
        // Same claim-then-clear order as saving, so a result settles the open call at most once.
        PluginCall call = pendingOpenCall;
        pendingOpenCall = null;
        if (call == null) return;

        if (resultCode != Activity.RESULT_OK || data == null) {
            call.reject("openText cancelled");
            return;
        }

        Uri uri = data.getData();
        if (uri == null) {
            call.reject("openText: missing uri");
            return;
        }

        ContentResolver cr = getContext().getContentResolver();

        byte[] bytes;
        try (InputStream in = cr.openInputStream(uri)) {
            if (in == null) {
                call.reject("openText: cannot open input stream");
                return;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies 8192-byte chunks until read returns a non-positive count, so the whole file
            // is held in memory.
            while ((read = in.read(buffer)) > 0) {
                baos.write(buffer, 0, read);
            }

            bytes = baos.toByteArray();
        }

        // Always decoded as UTF-8 whatever the file type is, and malformed bytes become
        // replacement characters.
        String text = new String(bytes, StandardCharsets.UTF_8);

        JSObject r = new JSObject();
        r.put("ok", true);
        r.put("uri", uri.toString());
        r.put("text", text);
        // The raw file length, before decoding.
        r.put("bytes", bytes.length);
        call.resolve(r);
    }
}
