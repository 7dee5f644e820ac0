package info.norlevik.norlevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import core.ProgressStore;

// Starts the apps as a user does and reads their screens, for the tests and the README's start commands.
public final class Apps {
    private Apps() {
    }

    // A database file of the test's own: the stand-in starts from it
    public static void database(String json) throws Exception {
        File file = File.createTempFile("database", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("db.file", file.getPath());
        FirebaseAuth.getInstance().f();
        ProgressStore.initQueue();
    }

    // The launcher activity, then what it starts
    public static ActivityMain startPuzzleApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("info.norlevik.norlevik", ActivitySplashScreen.class.getName());
        Activity splash = Robolectric.buildActivity(ActivitySplashScreen.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, next).setup();
        idle(0);
        return main.get();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The sign-in button, the Google account chosen, and the Firebase sign-in on its thread
    public static void signIn(ActivityMain main, String id, String name) throws Exception {
        main.findViewById(R.id.signInBtn).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", new GoogleSignInAccount(id, name)));
        for (int i = 0; i < 100 && main.firebaseUser == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        idle(100);
    }

    // Visible texts by view id, then the board: a letter a piece (white upper case), '.' an empty cell
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        if (activity instanceof ActivityMain && ((ActivityMain) activity).boardLayout.isShown())
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++)
                    sb.append(piece((ImageView) activity.findViewById(ActivityMain.cellIds[row][col])));
                sb.append('\n');
            }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(v.getId() == View.NO_ID ? "text" : v.getResources().getResourceEntryName(v.getId()))
                    .append(": ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    public static char piece(ImageView cell) {
        int res = shadowOf(cell.getDrawable()).getCreatedFromResId();
        String name = res <= 0 ? "alpha" : cell.getResources().getResourceEntryName(res);
        if (!name.contains("_")) return '.';
        String kind = name.substring(name.indexOf('_') + 1, name.lastIndexOf('_'));
        char c = kind.equals("knight") ? 'n' : kind.charAt(0);
        return name.endsWith("_w") ? Character.toUpperCase(c) : c;
    }
}
