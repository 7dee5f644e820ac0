/*
 * Drives the main screen under Robolectric through three menu paths: settings, the task filter
 * dialog and the award item. Each test seeds the database with two extra users and signs in
 * through signedIn. Switching user takes the sign-in menu item, a 500 ms pause and a new sign-in,
 * in that order.
 */
package info.norlevik.norlevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import core.Puzzle;

// Settings, the task filter and the award, from the main screen's menu.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Adds u5 (rating 1850) and u6 (rating 2050) at the head of _users_ for awardByUserLevel.
     * replace changes nothing unless Apps.DB holds this exact text, spacing included.
     */
    private static ActivityMain signedIn(String user) throws Exception {
        Apps.database(Apps.DB.replace("\"_users_\": {", "\"_users_\": {\"u5\": {\"r\": 1850, \"l\": \"1\"}, \"u6\": {\"r\": 2050, \"l\": \"1\"}, "));
        ActivityMain main = Apps.startPuzzleApp();
        Apps.signIn(main, user, "Ann");
        return main;
    }

    /**
     * Robolectric records the started activity rather than launching it, so the settings screen is
     * built from that intent and set up here. main gets no result until the test sends one with
     * receiveResult.
     */
    private static ActivitySetting settings(ActivityMain main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActivitySetting.class, open).setup().get();
    }

    // Settings: the stored choice is highlighted; a tap saves it for this user; the game follows it at once
    @Test
    public void settingsFollowedByTheGame() throws Exception {
        ActivityMain main = signedIn("u1");
        ActivitySetting set = settings(main);
        assertTrue(set.findViewById(R.id.set_tl_2).isSelected() && set.findViewById(R.id.setting_tv_speed_1).isSelected());
        int[] ids = {R.id.set_tl_0, R.id.setting_btn_color3, R.id.setting_tv_speed_2, R.id.setting_tv_move_1,
                R.id.setting_tv_next_1, R.id.setting_tv_sound_1};
        for (int id : ids) set.findViewById(id).performClick();
        // Each tap leaves its own view selected, and set_tl_0 takes the selection from set_tl_2.
        for (int id : ids) assertTrue(set.findViewById(id).isSelected());
        assertFalse(set.findViewById(R.id.set_tl_2).isSelected());
        // Keys carry the user id; -1 would mean the key was never written.
        assertEquals(0, set.preferences.getInt("setting_piece_u1", -1));
        assertEquals(1, set.preferences.getInt("setting_next_u1", -1));

        // Even a cancelled result with no data makes the game take the new choices: piece set 0
        // and, from setting_btn_color3, board color 2.
        shadowOf(main).receiveResult(new Intent(main, ActivitySetting.class), Activity.RESULT_CANCELED, null);
        Apps.idle(0);
        assertEquals(0, main.gameViewModel.pieceSet);
        assertEquals(2, main.gameViewModel.boardColor);
        // The a1 rook's drawable is checked through the resource the shadow says it was made from.
        String whiteRook = main.getResources().getResourceEntryName(
                shadowOf(main.cellViews.get(Puzzle.cellOf("a1")).getDrawable()).getCreatedFromResId());
        assertEquals("a_rook_w", whiteRook);

        // auto-next: the next task comes by itself after a solve
        Apps.tap(main, "a1");
        Apps.tap(main, "a8");
        assertTrue(main.gameViewModel.solved);
        // a1a8 solves task 11. With auto-next on, Task 12 must come within the 1100 waited here,
        // with no tap on next.
        Apps.idle(1100);
        assertEquals("Task 12", main.taskIdView.getText().toString());

        // another user keeps the defaults
        shadowOf(main).clickMenuItem(R.id.action_auth);
        Thread.sleep(500); // a second tap on sign-in within 500 ms is dropped
        Apps.signIn(main, "u2", "Bob");
        // Keys are per user, so u2 gets set_tl_2, piece set 2 and board1b tinted with SRC_ATOP.
        assertTrue(settings(main).findViewById(R.id.set_tl_2).isSelected());
        assertEquals(2, main.gameViewModel.pieceSet);
        assertEquals(new PorterDuffColorFilter(main.getColor(R.color.board1b), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) main.findViewById(R.id.main_board)).getColorFilter());
        assertNotNull(shadowOf(main.cellViews.get(Puzzle.cellOf("a1"))).getOnTouchListener());
    }

    // Filter: it keeps its choice; when it leaves no task the no-tasks message shows
    @Test
    public void filterLeavingNoTask() throws Exception {
        ActivityMain main = signedIn("u1");
        Apps.tap(main, "a1");
        Apps.tap(main, "a8");
        shadowOf(main).clickMenuItem(R.id.action_filter);
        Apps.idle(0);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 is clicked and OK (button1) confirms; the filter is then stored for u1 as 11011.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Apps.idle(100);
        assertEquals("11011", main.preferences.getString("filter_u1", ""));
        // No task is left under that filter, so the no-tasks message shows and accountState ends
        // at 0.
        assertTrue(Apps.dialog(), Apps.dialog().contains(main.getString(R.string.no_tasks_by_filter)));
        assertEquals(0, main.gameViewModel.accountState);
    }

    // Award: the menu item from user level 5 (master) and 6 (grandmaster); hidden below
    @Test
    public void awardByUserLevel() throws Exception {
        ActivityMain main = signedIn("u1");
        // u1 gets no award, so the item stays hidden.
        assertFalse(main.awardMenuItem.isVisible());
        shadowOf(main).clickMenuItem(R.id.action_auth);
        Thread.sleep(500);
        Apps.signIn(main, "u5", "Eve");
        assertTrue(main.awardMenuItem.isVisible());
        assertEquals(main.getString(R.string.main_menu_master), main.awardMenuItem.getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.action_award);
        Apps.idle(0);
        assertTrue(Apps.dialog(), Apps.dialog().contains(main.getString(R.string.main_menu_master)));

        shadowOf(main).clickMenuItem(R.id.action_auth);
        Thread.sleep(500);
        Apps.signIn(main, "u6", "Gus");
        // u6 gets main_menu_gross in place of the master title.
        assertEquals(main.getString(R.string.main_menu_gross), main.awardMenuItem.getTitle().toString());
    }
}
