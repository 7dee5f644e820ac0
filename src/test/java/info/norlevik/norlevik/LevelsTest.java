/*
 * Opens the levels screen from the signed-in main screen and checks its rows, totals, stored
 * amounts, warning dialog and Back rules. signedIn() gives u1 solved counts of 1 in level 1 and 5
 * in level 3 before the sign-in; each test then builds ActivityLevels from the intent the menu
 * started, and hands its result back to the main screen with receiveResult.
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
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The levels screen from the main screen's menu, and its rules.
@RunWith(RobolectricTestRunner.class)
public class LevelsTest {

    private static ActivityMain signedIn() throws Exception {
        // Replaces u1's counts {"1": 0} with 1 solved in level 1 and 5 in level 3.
        Apps.database(Apps.DB.replace("\"c\": {\"1\": 0}", "\"c\": {\"1\": 1, \"3\": 5}"));
        ActivityMain main = Apps.startPuzzleApp();
        Apps.signIn(main, "u1", "Ann");
        return main;
    }

    private static Intent menu(ActivityMain main, int item) {
        shadowOf(main).clickMenuItem(item);
        // The intent started for result, kept so the result can be handed back later.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static String row(ActivityLevels levels, int level) {
        // Rows are in level order, so level n is child n - 1.
        View v = levels.levelContainer.getChildAt(level - 1);
        return ((TextView) v.findViewById(R.id.item_level_title)).getText() + " "
                + ((TextView) v.findViewById(R.id.item_level_counts)).getText()
                + ((TextView) v.findViewById(R.id.item_level_counts_all)).getText();
    }

    @Test
    public void pickALevel() throws Exception {
        ActivityMain main = signedIn();
        Intent open = menu(main, R.id.action_levels);
        ActivityLevels levels = Robolectric.buildActivity(ActivityLevels.class, open).setup().get();
        Apps.idle(100);
        assertEquals(View.INVISIBLE, levels.levelContainer.getChildAt(0).findViewById(R.id.item_level_progress).getVisibility());
        assertEquals(6, levels.levelContainer.getChildCount());
        // Level 1 holds tasks 11 and 12, and u1 solved 1 of them.
        assertEquals("Beginner 1 / 2", row(levels, 1));
        assertEquals("Club player 1 / 1", row(levels, 3)); // 5 solved, capped by the 1 task of the level
        // Level 4 has no tasks, so its counts are empty.
        assertEquals("", row(levels, 4).substring("Candidate master".length()).trim());
        // Solved over all tasks: 1 in level 1 plus 1 capped in level 3, of 5 tasks.
        assertEquals("2 / 5", levels.summaryText.getText().toString());
        // Task counts stored per level from index 0: 2, 2 and 1 for levels 1 to 3.
        assertEquals("0 2 2 1 0 0 0", levels.preferences.getString("level_amount", ""));
        int accent = shadowOf(((ImageView) levels.levelContainer.getChildAt(0).findViewById(R.id.item_level_img_frame))
                .getDrawable()).getCreatedFromResId();
        assertEquals(R.drawable.back_lvl_accent, accent);

        // the white-first warning, shown once
        assertTrue(Apps.dialog(), Apps.dialog().contains(levels.getString(R.string.dlg_m_white_first)));
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Apps.idle(0);
        assertTrue(levels.preferences.getBoolean("white_first_warn", false));

        // Picking level 2 locks the screen while the choice is saved.
        levels.levelContainer.getChildAt(1).performClick();
        assertTrue(levels.locked);
        // Back is refused while locked; the loop then waits up to 5 s for the screen to finish by
        // itself.
        levels.onBackPressed();
        assertFalse(levels.isFinishing());
        for (int i = 0; i < 250 && !levels.isFinishing(); i++) {
            Thread.sleep(20);
            Apps.idle(0);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(levels).getResultCode());

        // The result is handed to the main screen by hand.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        Apps.idle(100);
        assertEquals('2', main.gameViewModel.level);
        assertEquals("Task 21", main.taskIdView.getText().toString()); // the first of the new level's queue

        // Clears earlier dialogs so the null check below sees only dialogs of the second levels
        // screen.
        ShadowDialog.reset();
        Apps.idle(600);
        main.taskLevelView.performClick();
        ActivityLevels again = Robolectric.buildActivity(ActivityLevels.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Apps.idle(100);
        // The white-first warning is not shown again.
        assertNull(ShadowDialog.getLatestDialog());
        again.findViewById(R.id.image_info).performClick();
        assertEquals(ActivityInfo.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    // Stored amounts: a token that is no number leaves its level at 0; without a level Back is refused
    @Test
    public void storedAmountsAndBackWithoutLevel() throws Exception {
        ActivityMain main = signedIn();
        // "0 3 x 2" gives amounts 0, 3, 0 and 2, and level "0" means no level chosen; offline, the
        // screen has only these stored values.
        main.preferences.edit().putString("level_amount", "0 3 x 2").putString("level_u1", "0").apply();
        Apps.online(false);
        Intent open = menu(main, R.id.action_levels);
        ActivityLevels levels = Robolectric.buildActivity(ActivityLevels.class, open).setup().get();
        Apps.idle(100);
        assertEquals(3, levels.viewModel.levelAmounts[1]);
        assertEquals(0, levels.viewModel.levelAmounts[2]);
        assertEquals(2, levels.viewModel.levelAmounts[3]);
        // Without a level, Back is refused with a dialog asking for one.
        levels.onBackPressed();
        assertFalse(levels.isFinishing());
        assertTrue(Apps.dialog().contains(levels.getString(R.string.levels_msg_select_lvl)));
    }
}
