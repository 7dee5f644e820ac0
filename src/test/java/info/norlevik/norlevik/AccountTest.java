/*
 * Each test starts from the shared test database and a signed-out state, then drives ActivityMain
 * through the Apps helpers and checks screen text, view visibility, menu items, preferences and
 * view-model fields. Sign-in goes through the result of the sign-in activity, the network through
 * Apps.online, and later starts reuse what earlier starts stored in the preferences.
 */
package info.norlevik.norlevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Sign in and out, progress from the database, announcements, offline.
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void database() throws Exception {
        // Runs before every test: a new database file, sign-out and a reset progress queue, so no
        // test depends on another's state.
        Apps.database(Apps.DB);
    }

    @Test
    public void signInLoadsProgressAndATask() throws Exception {
        ActivityMain main = Apps.startPuzzleApp();
        Apps.signIn(main, "u1", "Ann");
        String screen = Apps.screen(main);
        // 1250 is u1's stored rating and Task 11 the first task of level "1", the level u1 has in
        // the database.
        assertTrue(screen, screen.contains("main_tv_rate: 1250") && screen.contains("main_tv_task_id: Task 11"));
        // The board of task 11 as screen() renders it, rank 8 first; white's rook and king are
        // upper case.
        assertTrue(screen, screen.endsWith("......k.\n.....ppp\n........\n........\n........\n........\n........\nR.....K.\n"));
        assertEquals(View.INVISIBLE, main.signInButton.getVisibility());
        assertEquals("Sign out", main.authMenuItem.getTitle().toString());
        assertTrue(main.levelsMenuItem.isVisible() && main.settingsMenuItem.isVisible() && main.filterMenuItem.isVisible());
        // The view mode is 2 when signed in and goes back to 0 on sign-out.
        assertEquals(2, main.preferences.getInt("view_mode_", 0));

        // sign out from the menu
        shadowOf(main).clickMenuItem(R.id.action_auth);
        assertEquals(View.VISIBLE, main.signInButton.getVisibility());
        // Signed out, the board shows the start position again.
        assertTrue(Apps.screen(main).endsWith("rnbqkbnr\npppppppp\n........\n........\n........\n........\nPPPPPPPP\nRNBQKBNR\n"));
        assertEquals(0, main.preferences.getInt("view_mode_", 2));
        assertFalse(main.levelsMenuItem.isVisible());
        assertNull(main.firebaseUser);
    }

    @Test
    public void newUserStartsAtTheFirstLevel() throws Exception {
        ActivityMain main = Apps.startPuzzleApp();
        Apps.signIn(main, "u2", "Bob");
        assertTrue(Apps.screen(main).contains("main_tv_rate: 1000"));
        // u2 has no entry in the database, so rating 1000, level '1' and account state 1.
        assertEquals('1', main.gameViewModel.level);
        assertEquals(1, main.gameViewModel.accountState);
    }

    @Test
    public void cancelledSignInStaysSignedOut() throws Exception {
        ActivityMain main = Apps.startPuzzleApp();
        main.findViewById(R.id.signInBtn).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // Runs the task that shows the failure dialog.
        Apps.idle(0);
        assertTrue(Apps.dialog(), Apps.dialog().contains("Sign-in failed"));
        assertNull(main.firebaseUser);
        assertEquals(View.VISIBLE, main.signInButton.getVisibility());

        // Offline, the next tap must not start the sign-in activity and shows the connect message
        // instead.
        Apps.online(false);
        Thread.sleep(500); // a second tap within 500 ms is dropped
        main.findViewById(R.id.signInBtn).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(Apps.dialog(), Apps.dialog().contains(main.getString(R.string.main_m_connect)));
    }

    // Announcement: shown on a start with the user's task until seen; seen is remembered for this user
    @Test
    public void announcementShowsUntilSeen() throws Exception {
        // The first start signs u1 in; the second start is the one that shows the announcement.
        Apps.signIn(Apps.startPuzzleApp(), "u1", "Ann");
        ActivityMain main = Apps.startPuzzleApp();
        View button = main.findViewById(R.id.main_btn_announce);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Apps.idle(0);
        // The dialog shows the message and link of the database's announcement.
        assertTrue(Apps.dialog(), Apps.dialog().contains("News") && Apps.dialog().contains("https://example.com/n"));
        assertEquals(View.INVISIBLE, button.getVisibility());

        ActivityMain again = Apps.startPuzzleApp();
        Apps.idle(100);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.main_btn_announce).getVisibility());
        // The seen flag is stored as announcement key, underscore, user id, so a later start does
        // not show the button.
        assertTrue(again.preferences.getBoolean("a7_u1", false));
    }

    // Offline: the stored data is used; the connection coming back loads the progress
    @Test
    public void offlineStartThenReconnect() throws Exception {
        ActivityMain main = Apps.startPuzzleApp();
        Apps.signIn(main, "u1", "Ann");
        Apps.online(false);
        // Offline, the task shown comes from what the signed-in start stored.
        assertEquals("Task 11", Apps.startPuzzleApp().taskIdView.getText().toString());

        main.preferences.edit().remove("rating_u1").apply(); // nothing loaded on this device yet

        ActivityMain offline = Apps.startPuzzleApp();
        // With no rating stored and no network, the load ends in state 4 and the task label shows
        // the error text.
        assertEquals(4, offline.gameViewModel.loadState);
        assertTrue(Apps.screen(offline).contains("main_tv_task_id: " + main.getString(R.string.text_error)));

        // The connection coming back triggers the load without a new start.
        Apps.online(true);
        Apps.idle(100);
        assertEquals(1250.0, offline.gameViewModel.rating, 0.01);
        assertTrue(Apps.screen(offline), Apps.screen(offline).contains("main_tv_task_id: Task 11"));

        // a task solved offline counts on the device and in the database at the next online start
        Apps.online(false);
        ActivityMain solving = Apps.startPuzzleApp();
        // a1 then a8 plays task 11's answer "a1a8".
        Apps.tap(solving, "a1");
        Apps.tap(solving, "a8");
        assertTrue(solving.gameViewModel.solved);
        Apps.online(true);
        // The count for level 1 goes from the database's 0 to 1, and the database gets both the
        // count and the solved task.
        assertEquals(1, Apps.startPuzzleApp().gameViewModel.store.getDoneAmounts()[1]);
        assertEquals(1L, Apps.read("_users_/u1/c/1"));
        assertEquals(true, Apps.read("_users_/u1/s/11"));
    }
}
