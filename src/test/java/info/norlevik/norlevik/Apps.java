/*
 * Static helpers shared by the puzzle tests. database() writes the test's JSON to a new temporary
 * file named in the "db.file" system property, signs out and resets the progress queue, so it must
 * run before an activity starts. startPuzzleApp() builds the splash activity and then ActivityMain
 * from the intent the splash started; signIn, tap, online and idle advance the main looper.
 * screen() and dialog() turn the visible views into lines of "id: text", with screen() adding the
 * 8x8 board as letters.
 */
package info.norlevik.norlevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import core.ProgressStore;
import core.Puzzle;

// Starts the apps as a user does and reads their screens, for the tests and the README's start commands.
public final class Apps {
    /**
     * Only static members; no instances.
     */
    private Apps() {
    }

    // Two users (u1 with progress, u2 new), tasks in levels 1-3, an announcement
    public static final String DB = "{\"announce\": {\"key\": \"a7\", \"msg\": \"News\", \"link\": \"https://example.com/n\"},"
            + "\"tasks\": {\"1\": {\"11\": {\"f\": \"6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1\", \"a\": \"a1a8\", \"r\": 800, \"t\": \"1\"},"
            + "\"12\": {\"f\": \"2r3k1/5ppp/8/8/8/8/4RPPP/4R1K1 w - - 0 1\", \"a\": \"e2e8 c8e8 e1e8\", \"r\": 900, \"t\": \"2\"}},"
            + "\"2\": {\"21\": {\"f\": \"2k5/4P3/1K6/8/8/8/8/8 w - - 0 1\", \"a\": \"e7e8q\", \"r\": 1000, \"t\": \"1\"},"
            + "\"22\": {\"f\": \"7k/5Q2/6K1/8/8/8/8/8 w - - 0 1\", \"a\": \"f7g7\", \"r\": 1050, \"t\": \"1\"}},"
            + "\"3\": {\"31\": {\"f\": \"4Q3/8/8/8/8/3k4/BP6/R3K3 w Q - 0 1\", \"a\": \"e1c1\", \"r\": 1450, \"t\": \"3\"}}},"
            + "\"_users_\": {\"u1\": {\"n\": \"Ann\", \"r\": 1250, \"l\": \"1\", \"c\": {\"1\": 0}}}}";

    // A database file of the test's own: the stand-in starts from it
    public static void database(String json) throws Exception {
        // Each call writes a new file, removed when the JVM exits.
        File file = File.createTempFile("database", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The property holds the file's path; PuzzleAppTest reads the same property back to choose
        // its data.
        System.setProperty("db.file", file.getPath());
        FirebaseAuth.getInstance().signOut();
        ProgressStore.initQueue();
    }

    // The device's network, and the broadcast that tells the app
    public static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how offline is shown to the app.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Setting the network info alone sends nothing; the connectivity broadcast lets registered
        // receivers react to the change.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    // The launcher activity, then what it starts
    public static ActivityMain startPuzzleApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("info.norlevik.norlevik", ActivitySplashScreen.class.getName());
        // setup() takes the splash through create, start and resume, during which it starts the
        // next activity.
        Activity splash = Robolectric.buildActivity(ActivitySplashScreen.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // ActivityMain is built from the very intent the splash started, extras included.
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, next).setup();
        // Clears the started-activity queue after the splash's start has been taken.
        shadowOf(splash).clearNextStartedActivities();
        // Runs the tasks the start posted and that are already due.
        idle(0);
        return main.get();
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then; idle(0) runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The sign-in button, the Google account chosen, and the Firebase sign-in on its thread
    public static void signIn(ActivityMain main, String id, String name) throws Exception {
        main.findViewById(R.id.signInBtn).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", new GoogleSignInAccount(id, name)));
        // Sign-in finishes on another thread, so the main looper is idled between sleeps; 250
        // rounds of 20 ms give it up to 5 s.
        for (int i = 0; i < 250 && main.firebaseUser == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        // Lets the loading that follows sign-in run.
        idle(100);
    }

    // A tap on a board cell, and the time the move takes
    public static void tap(ActivityMain main, String square) {
        main.cellViews.get(Puzzle.cellOf(square)).performClick();
        idle(300);
    }

    // A value in the database (stand-in)
    public static Object read(String path) {
        // Array holder because the anonymous listener cannot assign a local variable.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The value is read only if the listener ran during this idle; otherwise null is returned.
        Apps.idle(0);
        return value[0];
    }

    // Visible texts by view id, then the board: a letter a piece (white upper case), '.' an empty cell
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        // The board is added only for ActivityMain while its board layout is shown.
        if (activity instanceof ActivityMain && ((ActivityMain) activity).boardLayout.isShown())
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++)
                    sb.append(piece((ImageView) activity.findViewById(ActivityMain.cellIds[row][col])));
                sb.append('\n');
            }
        return sb.toString();
    }

    // The texts of the dialog shown last
    public static String dialog() {
        StringBuilder sb = new StringBuilder();
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // A hidden view is skipped along with all its children.
        if (!v.isShown()) return;
        // Empty texts are left out; a view without an id is labelled "text".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(v.getId() == View.NO_ID ? "text" : v.getResources().getResourceEntryName(v.getId()))
                    .append(": ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    public static char piece(ImageView cell) {
        int res = shadowOf(cell.getDrawable()).getCreatedFromResId();
        // A drawable not created from a resource counts as "alpha", which has no underscore and so
        // gives '.'.
        String name = res <= 0 ? "alpha" : cell.getResources().getResourceEntryName(res);
        if (!name.contains("_")) return '.';
        // The kind lies between the first and last underscore: a name like "x_queen_b" gives
        // "queen" and 'q', and "x_knight_w" gives 'N', since a knight takes 'n' so that it does
        // not clash with the king's 'k'.
        String kind = name.substring(name.indexOf('_') + 1, name.lastIndexOf('_'));
        char c = kind.equals("knight") ? 'n' : kind.charAt(0);
        return name.endsWith("_w") ? Character.toUpperCase(c) : c;
    }
}
