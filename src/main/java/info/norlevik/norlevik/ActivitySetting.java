/*
 * Settings screen with six option groups: table, colour, speed, moving, next and sound. Each
 * group's view ids sit in an array whose position is the value that gets saved. onCreate attaches
 * this activity as the click listener, reads each saved position under a key made of a prefix plus
 * the signed-in user's uid, and marks the matching view selected. onClick finds the group and
 * position of the clicked view, saves that position and re-marks the group so exactly one view is
 * selected.
 */
package info.norlevik.norlevik;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import core.BaseActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class ActivitySetting extends BaseActivity implements View.OnClickListener {

    /**
     * The position in this array is the value saved under "setting_piece_"; the default of 2
     * selects the third table.
     */
    public final int[] tableIds = new int[]{
            R.id.set_tl_0, R.id.set_tl_1, R.id.set_tl_2, R.id.set_tl_3 };

    /**
     * The position in this array is the value saved under "setting_color_"; the default of 0
     * selects the first button.
     */
    public final int[] colorIds = new int[]{
            R.id.setting_btn_color1, R.id.setting_btn_color2, R.id.setting_btn_color3,
            R.id.setting_btn_color4, R.id.setting_btn_color5, R.id.setting_btn_color6
    };

    /**
     * This and the three arrays below work the same way, with saved defaults of 1 for speed and 0
     * for the others.
     */
    public final int[] speedIds = new int[]{
            R.id.setting_tv_speed_0,
            R.id.setting_tv_speed_1,
            R.id.setting_tv_speed_2
    };

    public final int[] movingIds = new int[]{
            R.id.setting_tv_move_0,
            R.id.setting_tv_move_1,
            R.id.setting_tv_move_2
    };

    public final int[] nextIds = new int[]{
            R.id.setting_tv_next_0,
            R.id.setting_tv_next_1
    };

    public final int[] soundIds = new int[]{
            R.id.setting_tv_sound_0,
            R.id.setting_tv_sound_1
    };

    //region preferences fields
    public String uid; // need for saving in shared preferences
    //endregion

    // save value in SharedPreferences
    public final void savePreference(int index, String preferenceName) {
        // The key is the prefix plus uid, for example "setting_speed_" followed by the uid; apply
        // writes the change asynchronously.
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(preferenceName + uid, index);
        edit.apply();
    }

    @Override
    public final void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        FirebaseUser mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, every key carries the same empty suffix, so signed-out use
        // shares one set of settings.
        uid = (mFirebaseUser == null) ? "" : mFirebaseUser.getUid();

        // click listeners for all controls
        for (int id : tableIds)
            findViewById(id).setOnClickListener(this);

        for (int id : colorIds)
            findViewById(id).setOnClickListener(this);

        for (int id : speedIds)
            findViewById(id).setOnClickListener(this);

        for (int id : movingIds)
            findViewById(id).setOnClickListener(this);

        for (int id : nextIds)
            findViewById(id).setOnClickListener(this);

        for (int id : soundIds)
            findViewById(id).setOnClickListener(this);

        // display settings
        int table = preferences.getInt("setting_piece_" + uid, 2);
        // A stored position outside the array leaves no table selected.
        for (int i = 0; i < tableIds.length; i++) {
            TableLayout tab = findViewById(tableIds[i]);
            tab.setSelected(i == table);
        }

        // display settings
        int color = preferences.getInt("setting_color_" + uid, 0);
        for (int i = 0; i < colorIds.length; i++) {
            ImageButton btn = findViewById(colorIds[i]);
            btn.setSelected(i == color);
        }

        // display settings
        int speed = preferences.getInt("setting_speed_" + uid, 1);
        // Speed defaults to position 1, the middle of the three options.
        highlightOption(speedIds, speed);

        // display settings
        int moving = preferences.getInt("setting_moving_" + uid, 0);
        highlightOption(movingIds, moving);

        // display settings
        int next = preferences.getInt("setting_next_" + uid, 0);
        highlightOption(nextIds, next);

        // display settings
        int sound = preferences.getInt("setting_sound_" + uid, 0);
        highlightOption(soundIds, sound);
    }

    // change highlighted option on clicked
    public final void highlightOption(int[] ids, int index) {
        // Selects only the view at index and clears all others; an index out of range clears every
        // view in the group.
        for (int i = 0; i < ids.length; i++) {
            TextView tv = findViewById(ids[i]);
            tv.setSelected(i == index);
        }
    }

    @Override
    public void onClick(View v) {
        // Groups are checked in order and the first match returns; an id found in no array does
        // nothing.
        int id = v.getId();

        for (int i = 0; i < tableIds.length; i++)
            if (id == tableIds[i]) {
                // Tables and colour buttons are re-marked inline because they are not TextViews,
                // which highlightOption casts to.
                savePreference(i, "setting_piece_");

                for (int j = 0; j < tableIds.length; j++) {
                    TableLayout tab = findViewById(tableIds[j]);
                    tab.setSelected(j == i);
                }
                return;
            }

        for (int i = 0; i < colorIds.length; i++)
            if (id == colorIds[i]) {
                savePreference(i, "setting_color_");

                for (int j = 0; j < colorIds.length; j++) {
                    ImageButton btn = findViewById(colorIds[j]);
                    btn.setSelected(j == i);
                }
                return;
            }

        for (int i = 0; i < speedIds.length; i++)
            if (id == speedIds[i]) {
                savePreference(i, "setting_speed_");
                highlightOption(speedIds, i);
                return;
            }

        for (int i = 0; i < movingIds.length; i++)
            if (id == movingIds[i]) {
                savePreference(i, "setting_moving_");
                highlightOption(movingIds, i);
                return;
            }

        for (int i = 0; i < nextIds.length; i++)
            if (id == nextIds[i]) {
                savePreference(i, "setting_next_");
                highlightOption(nextIds, i);
                return;
            }

        for (int i = 0; i < soundIds.length; i++)
            if (id == soundIds[i]) {
                savePreference(i, "setting_sound_");
                highlightOption(soundIds, i);
                return;
            }
    }
}
