/*
 * Plays tasks on the main screen under Robolectric: cells are tapped or given drag and drop
 * events, and the list dialog shown after a wrong move is clicked. Each test seeds a database,
 * signs a user in and moves. It then checks the view model, the views, the per-user preferences
 * and the database writes.
 */
package info.norlevik.norlevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.yandex.mobile.ads.common.AdRequestConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import core.Puzzle;
import game.GameViewModel;

// Solving tasks by tap and by drag, wrong moves, prompts, repeats.
@RunWith(RobolectricTestRunner.class)
public class SolveTest {

    private static ActivityMain signedIn(String db, String user) throws Exception {
        Apps.database(db);
        ActivityMain main = Apps.startPuzzleApp();
        Apps.signIn(main, user, "Ann");
        return main;
    }

    /**
     * The screen text ends with the board: eight rows of eight cells plus a newline, 8 × 9 = 72
     * characters, rank 8 first. White pieces are upper case, black lower case, and '.' is empty.
     */
    private static String board(ActivityMain main) {
        String s = Apps.screen(main);
        return s.substring(s.length() - 72);
    }

    // The piece is touched (drag-only moving starts the drag) and dropped on a cell
    private static void drag(ActivityMain main, String from, String to) {
        View source = main.cellViews.get(Puzzle.cellOf(from));
        source.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The source view goes in as the drop's local state, so the target can tell which cell the
        // piece left.
        main.cellViews.get(Puzzle.cellOf(to)).dispatchDragEvent(
                DragEvent.obtain(DragEvent.ACTION_DROP, 1, 1, 0, 0, 0, source, null, null, null, null, true));
    }

    /**
     * Clicks a row of the newest list dialog; after a wrong move, row 0 retries and row 1 gives
     * up.
     */
    private static void choose(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        Apps.idle(0);
    }

    // By tap: the last right move solves the task; rating and counts are saved; next brings the next task
    @Test
    public void solveByTap() throws Exception {
        ActivityMain main = signedIn(Apps.DB, "u1");
        GameViewModel vm = main.gameViewModel;
        Apps.tap(main, "a1");
        assertEquals(Puzzle.cellOf("a1"), vm.position.selected);
        // b2 is no rook move from a1, so the task still waits and a1 must be tapped again.
        Apps.tap(main, "b2");
        assertTrue(vm.awaitingMove);
        Apps.tap(main, "a1");
        Apps.tap(main, "a8");
        assertTrue(board(main).startsWith("R.....k."));
        assertTrue(vm.solved);
        assertEquals(View.VISIBLE, main.nextButton.getVisibility());
        assertEquals("a1a8", main.answerView.getText().toString());
        // A solve lifts u1 above 1250. The preference holds a float, hence the cast and the 0.01
        // tolerance.
        assertTrue(vm.rating > 1250);
        assertEquals((float) vm.rating, main.preferences.getFloat("rating_u1", 0), 0.01);
        // Task 11 is marked solved under s and counted once under c/1.
        assertEquals(true, Apps.read("_users_/u1/s/11"));
        assertEquals(1L, Apps.read("_users_/u1/c/1"));

        main.nextButton.performClick();
        Apps.idle(100);
        assertTrue(Apps.screen(main).contains("Task 12"));
        assertEquals(View.INVISIBLE, main.nextButton.getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("load"));
    }

    // By drag, two moves deep: the reply follows each right move; a drop on no legal square returns the piece
    @Test
    public void solveByDrag() throws Exception {
        Apps.database(Apps.DB);
        ActivityMain start = Apps.startPuzzleApp();
        // Drag-only moving (2) is stored for u1 from a first start, before the second start that
        // signs in.
        start.preferences.edit().putInt("setting_moving_u1", 2).apply();
        // The seed marks task 11 solved, so u1 opens on Task 12.
        ActivityMain main = signedIn(Apps.DB.replace("\"c\": {\"1\": 0}", "\"c\": {\"1\": 1}, \"s\": {\"11\": true}"), "u1");
        GameViewModel vm = main.gameViewModel;
        assertEquals("Task 12", main.taskIdView.getText().toString());
        drag(main, "e1", "a5");
        // e1 to a5 is refused: the task still waits and the piece is animated back.
        assertTrue(vm.awaitingMove);
        assertNotNull(main.dragImageView.getAnimation());
        drag(main, "e2", "e8");
        // Status G follows a right move. After the reply, the black rook stands on e8 and
        // game_step_u1 is 2.
        assertEquals("G", vm.position.status);
        Apps.idle(2500);
        assertTrue(board(main).startsWith("....r.k."));
        assertEquals(2, main.preferences.getInt("game_step_u1", 0));
        // Taking the rook on e8 from e1 ends the task.
        drag(main, "e1", "e8");
        Apps.idle(300);
        assertTrue(vm.solved);
        assertTrue(board(main).startsWith("....R.k."));
    }

    // A wrong move offers retry (taken back) or give up (the answer shows, the task can be repeated)
    @Test
    public void wrongMoveRetryThenGiveUp() throws Exception {
        ActivityMain main = signedIn(Apps.DB, "u1");
        GameViewModel vm = main.gameViewModel;
        Apps.tap(main, "a1");
        Apps.tap(main, "a7");
        // a1a7 is wrong (status E, fail marker). Retry takes it back, leaving the rook on a1.
        assertEquals("E", vm.position.status);
        assertEquals(View.VISIBLE, main.failMarker.getVisibility());
        choose(0);
        assertTrue(board(main).endsWith("R.....K.\n"));
        assertTrue(vm.awaitingMove);

        Apps.tap(main, "a1");
        Apps.tap(main, "a2");
        // Giving up sets accountState -1, drops u1 below 1250 and shows the answer with repeat and
        // next.
        choose(1);
        assertEquals(-1, vm.accountState);
        assertTrue(vm.rating < 1250);
        assertEquals("a1a8", main.answerView.getText().toString());
        assertEquals(View.VISIBLE, main.repeatButton.getVisibility());
        assertEquals(View.VISIBLE, main.nextButton.getVisibility());

        // Repeat: the repeat button plays the task again; the next task links back to the given-up one
        main.repeatButton.performClick();
        Apps.idle(0);
        assertEquals(1, vm.accountState);
        assertEquals("", main.answerView.getText().toString());
        Apps.tap(main, "a1");
        Apps.tap(main, "a2");
        choose(1);
        main.nextButton.performClick();
        Apps.idle(100);
        assertEquals("Task 12", main.taskIdView.getText().toString());
        // Giving up on the repeat and going on links back to task 11. Solving it from that link
        // hides the link on Task 12.
        assertEquals("Repeat task 11", main.repeatTextView.getText().toString());
        main.repeatTextView.performClick();
        Apps.idle(100);
        assertEquals("Task 11", main.taskIdView.getText().toString());
        Apps.tap(main, "a1");
        Apps.tap(main, "a8");
        main.nextButton.performClick();
        Apps.idle(100);
        assertEquals("Task 12", main.taskIdView.getText().toString());
        assertEquals(View.INVISIBLE, main.repeatTextView.getVisibility());
    }

    // Prompt: a rewarded ad earns the prompt; an earned one shows at once; a failed ad says so; offline no ad
    @Test
    public void promptByRewardedAd() throws Exception {
        ActivityMain main = signedIn(Apps.DB, "u1");
        main.promptTextView.performClick();
        // No prompt is earned yet, so the progress bar shows until the rewarded ad ends; the
        // prompt then shows a1a8.
        assertEquals(View.VISIBLE, main.adProgressBar.getVisibility());
        Apps.idle(100);
        assertEquals(View.GONE, main.adProgressBar.getVisibility());
        assertEquals(View.VISIBLE, main.promptLayout.getVisibility());
        assertEquals("a1a8", main.promptAnswerView.getText().toString());
        assertEquals(View.VISIBLE, main.hintMarker.getVisibility());
        main.findViewById(R.id.btn_prompt_close).performClick();
        assertEquals(View.GONE, main.promptLayout.getVisibility());
        main.promptTextView.performClick();
        // An earned prompt opens again at once, with no progress bar.
        assertEquals(View.VISIBLE, main.promptLayout.getVisibility());
        assertEquals(View.GONE, main.adProgressBar.getVisibility());

        main.setAdsVisible(true);
        // A load for unit bad-unit must end in the GameViewModel.textError dialog with the
        // progress bar hidden.
        main.mRewardedAdLoader.loadAd(new AdRequestConfiguration.Builder("bad-unit").build());
        Apps.idle(100);
        assertEquals(View.GONE, main.adProgressBar.getVisibility());
        assertTrue(Apps.dialog().contains(GameViewModel.textError));

        // Clearing promptVisible makes the tap need an ad again. Offline, that gives the
        // no-connection message and turns ads off.
        main.gameViewModel.taskInfo.promptVisible = false;
        main.gameViewModel.store.online = false;
        main.promptTextView.performClick();
        assertTrue(Apps.dialog().contains(main.getString(R.string.no_internet_connection)));
        assertFalse(main.mAdsVisible);
    }

    // A promotion and a castling in a task's answer; the next task after one brings an interstitial
    @Test
    public void promotionAndCastling() throws Exception {
        // u2 (rating 1300) and u3 (rating 1400) each open on a different task.
        String db = Apps.DB.replace("\"_users_\": {", "\"_users_\": {\"u2\": {\"r\": 1300, \"l\": \"2\"}, \"u3\": {\"r\": 1400, \"l\": \"3\"}, ");
        ActivityMain main = signedIn(db, "u2");
        Apps.tap(main, "e7");
        // e7e8 promotes to a queen on e8, with the black king on c8.
        Apps.tap(main, "e8");
        assertTrue(main.gameViewModel.solved);
        assertTrue(board(main).startsWith("..k.Q..."));
        main.nextButton.performClick();
        Apps.idle(100);
        assertTrue(main.mInterstitialShown);
        assertNotNull(main.mInterstitialAd);

        signOut(main);
        Apps.signIn(main, "u3", "Cy");
        Apps.tap(main, "e1");
        // e1c1 castles long: king on c1, rook on d1.
        Apps.tap(main, "c1");
        assertTrue(main.gameViewModel.solved);
        assertTrue(board(main).endsWith("..KR....\n"));
    }

    private static void signOut(ActivityMain main) throws Exception {
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.action_auth);
        Thread.sleep(500); // a second tap on sign-in within 500 ms is dropped
    }
}
