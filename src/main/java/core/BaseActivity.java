package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseUser;

import java.util.Map;

import db.LevelData;
import model.Signals;

// Preferences, connectivity and messages shared by the puzzle app's screens.
public class BaseActivity extends AppCompatActivity {

    // One preference file for all screens; per-user keys end with the user's id
    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("puzzles", Context.MODE_PRIVATE);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Kind 0 is a plain message; kind 1 is the white-first warning, which is not shown again once
     * it has been confirmed.
     */
    public void showMessage(int kind, String title, String message) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (kind == 1) preferences.edit().putBoolean("white_first_warn", true).apply();
                })
                .show();
    }

    // State of the user's current task: 0 none, 1 being solved, 2 solved, -1 given up
    public int userState(FirebaseUser user) {
        return user == null ? 0 : preferences.getInt("task_state_" + user.getUid(), 0);
    }

    public boolean isError(Map<Integer, Integer> cmd) {
        return getResultCode(cmd) < 0;
    }

    public static int getResultCode(Map<Integer, Integer> cmd) {
        Integer code = cmd == null ? null : cmd.get(Signals.CODE);
        return code == null ? -1 : code;
    }

    // Index of the user's chosen level, 0 when none is chosen
    public int getSelectedLevel(FirebaseUser user) {
        String level = user == null ? "0" : preferences.getString("level_" + user.getUid(), "0");
        return LevelData.levelIndex(level.charAt(0));
    }
}
