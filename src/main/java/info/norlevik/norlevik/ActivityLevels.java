/*
 * Shows the list of levels and lets the user pick one, keeping all level data in a LevelViewModel
 * that outlives configuration changes. On first creation it builds that data: it creates a
 * ProgressStore, asks the database for the user's progress when online, reads stored per-level
 * task totals, clamps done counts to them, creates a queue if needed, then posts command 1100 and,
 * when online, starts a LevelLoader. Two LiveData observers drive the screen: state changes redraw
 * the rows, and commands either redraw (1100) or disable the rows, lock the back button and start
 * a LevelSyncThread (1500). A connectivity receiver keeps the store's online flag current while
 * the activity exists. Leaving is refused until a level is selected.
 */
package info.norlevik.norlevik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import core.BaseActivity;
import core.LevelSyncThread;
import core.ProgressListener;
import core.ProgressStore;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import db.LevelData;

import model.LevelLoader;
import model.LevelViewModel;
import model.LevelViewModel.LevelState;
import model.Signals;

import flags.Flag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

// Level activity shows list of levels for user to choice
public class ActivityLevels extends BaseActivity implements View.OnClickListener {

    /**
     * A level whose total is this value has no tasks, and its row shows blank counters.
     */
    public static final int NONE = 0;

    public TextView summaryText;
    public LinearLayout levelContainer;
    public ConnectivityReceiver connectivityReceiver;
    public FirebaseUser user;
    public LevelViewModel viewModel;

    /**
     * Set to true only by command 1500; nothing in this class resets it.
     */
    public boolean locked = false; // blocks the back button while levels are synced

    @Override
    public final void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_levels);

        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //---region set initial level values

        LevelData.taskTypes = getResources().getStringArray(R.array.task_types);
        // These static tables, and taskTypes above, are refilled from resources on every create,
        // including recreations where the view model already holds data.
        LevelData.levelTitles = getResources().getStringArray(R.array.level_titles);
        LevelData.levelTitlesShort = getResources().getStringArray(R.array.level_titles_short);
        LevelData.levelTitlesShort2 = getResources().getStringArray(R.array.level_titles_short2);

        //---endregion

        levelContainer = findViewById(R.id.level_ll);

        ImageView info = findViewById(R.id.image_info);
        info.setOnClickListener(this);

        summaryText = findViewById(R.id.level_tv_sum);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();

        // The provider returns the same instance across configuration changes, so the block below
        // runs once per view-model lifetime, keyed on levels still being null.
        viewModel = new ViewModelProvider(this).get(LevelViewModel.class);

        // create viewModel and data if not created yet
        if (viewModel.levels == null) {
            viewModel.levels = new ArrayList<>();

            viewModel.store = ProgressStore.create(user, preferences, getFilesDir(), getResources());
            // The store keeps a back reference to the view model it fills.
            viewModel.store.viewModel = viewModel;

            viewModel.store.online = isNetworkAvailable();

            // One-shot read of the user's "c" node under "_users_"; ProgressListener handles the
            // result.
            if (viewModel.store.online)
                viewModel.store.database.getReference("_users_").child(viewModel.store.userId).child("c").addListenerForSingleValueEvent(
                        new ProgressListener(viewModel.store));

            // read the stored amounts of tasks per level
            int[] amounts = new int[7];
            // Stored as space-separated integers: "5 3 0 8" gives {5,3,0,8,0,0,0}. An empty string
            // leaves all seven at zero. An unparsable entry is logged and stays zero, and entries
            // past the seventh throw an index exception that the same catch logs.
            String amountsText = viewModel.store.preferences.getString("level_amount", "");
            if (!amountsText.isEmpty()) {
                String[] parts = amountsText.trim().split(" ");
                for (int i = 0; i < parts.length; ++i) {
                    try {
                        amounts[i] = Integer.parseInt(parts[i]);
                    } catch (Exception e) {
                        Log.e("PuzzleApp", "getLvlAmounts: lvl amounts " + e.getMessage());
                    }
                }
            }
            viewModel.levelAmounts = amounts;

            // copyOf pads or trims to seven entries so the clamp below can index 0..6; for
            // example, 9 done against a total of 8 becomes 8.
            viewModel.doneAmounts = Arrays.copyOf(viewModel.store.getDoneAmounts(), 7);

            // check if new levels amount less then earned levels amount
            for (int i = 0; i < 7; ++i)
                if (viewModel.doneAmounts[i] > viewModel.levelAmounts[i])
                    viewModel.doneAmounts[i] = viewModel.levelAmounts[i];

            viewModel.tasks = viewModel.store.getTasks();
            viewModel.currentLevel = viewModel.store.getCurrentLevel();

            // create first queue
            if (viewModel.store.queuePosition == -1) {
                // A queue position of -1 means no queue exists yet; the static initQueue runs
                // before createQueue for the current level.
                ProgressStore.initQueue();
                viewModel.store.createQueue(viewModel.currentLevel);
            }

            // create to refresh view model
            viewModel.state = new LevelState(viewModel.doneAmounts, viewModel.levelAmounts, viewModel.currentLevel);

            // show progress on all levels while online
            Arrays.fill(viewModel.state.loading, viewModel.store.online);
            // Posted before the observer below is attached; LiveData hands its latest value to
            // that observer once the activity is started, so the first redraw still happens.
            viewModel.commandData.setValue(Signals.command(1100));

            // load levels from the server when online
            if (viewModel.store.online) new LevelLoader(viewModel).start();
        }

        // watch changes of levels amount
        viewModel.stateData.observe(this, new Observer<LevelState>() {
            @Override
            public void onChanged(LevelState state) {
                updateLevels(state);
            }
        });

        // Errors are filtered by isError first; only then is the result code switched on, and
        // unknown codes are ignored.
        viewModel.commandData.observe(this, new Observer<Map<Integer, Integer>>() {
            @Override
            public void onChanged(Map<Integer, Integer> cmd) {

                // check error incoming
                boolean error = isError(cmd);

                if (!error) // no error
                    switch (BaseActivity.getResultCode(cmd)) {

                        case 1100:
                            // The warning appears on every 1100 until the "white_first_warn"
                            // preference holds true.
                            if (!preferences.getBoolean("white_first_warn", false))
                                showMessage(1, "", getString(R.string.dlg_m_white_first));

                            updateLevels(viewModel.state);
                            break;

                        // Removing the row listeners stops level clicks while the sync thread
                        // runs.
                        case 1500:
                            // block controls
                            for (int i = 0; i < levelContainer.getChildCount(); ++i)
                                levelContainer.getChildAt(i).setOnClickListener(null);

                            // block back button and start sync thread
                            locked = true;
                            new LevelSyncThread(ActivityLevels.this).start();
                            break;
                    }
            }
        });

        // unregistered in onDestroy
        setConnectivityListener(true);
    }

    /**
     * Registers only when no receiver is held and unregisters only when one is, so repeated calls
     * with the same argument do nothing; onCreate passes true and onDestroy passes false.
     */
    public final void setConnectivityListener (boolean set) {
        if (set && connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (!set && connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    // receive network connection state changes
    public final class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (viewModel != null) {
                // The network is queried again rather than read from the intent, and the result is
                // copied to the store only when both view model and store exist.
                boolean isConnected = isNetworkAvailable();

                // update online state of the store
                if (viewModel.store != null)
                    viewModel.store.online = isConnected;
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Unregistered before the superclass teardown so the receiver cannot fire into a destroyed
        // activity.
        setConnectivityListener(false);
        super.onDestroy();
    }

    @Override
    public void onClick (View v) {
        if (v.getId() == R.id.item_level_cl) {

            // The tag is the level index set in updateLevels; the first character of that level's
            // code is its type, which levelIndex maps back to an index into loading and tasks.
            int num = (int) v.getTag();
            char levelType = LevelData.codes[num].charAt(0);

            final ProgressStore store = viewModel.store;

            // While the store is locked, level clicks are ignored.
            if (!store.locked) { // not locked
                // show progress on the clicked level only
                boolean[] loading = viewModel.state.loading;
                Arrays.fill(loading, false);
                loading[LevelData.levelIndex(levelType)] = true;
                viewModel.stateData.setValue(viewModel.state);

                // A new Flag(1) is put on the store before selectLevel starts the selection.
                store.flag = new Flag(1);
                store.selectLevel(levelType, viewModel.tasks[LevelData.levelIndex(levelType)]);
            }
        }
        if(v.getId() == R.id.image_info){
            Intent intent = new Intent(this, ActivityInfo.class);
            startActivity(intent);
        }
    }

    // update UI
    public final void updateLevels (final LevelState s) {
        // Row i-1 shows level i, so index 0 of the state arrays gets no row; totals of length 7
        // give six rows.
        int rowCount = levelContainer.getChildCount(), count = s.totals.length;
        if (rowCount != count) {
            rowCount = count;
            levelContainer.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            for (int i = 1; i < s.totals.length; ++i) {

                View v = inflater.inflate(R.layout.item_level, null);
                v.setTag(i);
                v.setOnClickListener(this);
                levelContainer.addView(v);
            }
        }

        for (int i = 1; i < rowCount; ++i) {
            View v = levelContainer.getChildAt(i-1);

            TextView title = v.findViewById(R.id.item_level_title);
            title.setText(LevelData.levelTitles[i]);

            // level has no tasks
            boolean empty = s.totals[i] == NONE;

            // done and total task counters
            TextView counts = v.findViewById(R.id.item_level_counts);
            TextView countsAll = v.findViewById(R.id.item_level_counts_all);
            ProgressBar progress = v.findViewById(R.id.item_level_progress);

            // While a level is loading its spinner shows, and its counters keep whatever text they
            // had.
            if (s.loading[i]) progress.setVisibility(View.VISIBLE);
            else {
                progress.setVisibility(View.INVISIBLE);
                // A level with tasks shows, for example, "3" and " / 10"; an empty level shows
                // nothing.
                counts.setText(!empty ? "" + s.counts[i] : "");
                countsAll.setText(!empty ? (" / " + s.totals[i]) : "");
            }

            ImageView back = v.findViewById(R.id.item_level_img_frame);
            // Only the current level gets the accent frame.
            boolean selected = i == s.current;
            back.setImageResource(selected ? R.drawable.back_lvl_accent
                    : R.drawable.back_lvl);
        }
        summaryText.setText(s.summary);
    }

    @Override
    public final void onBackPressed () {

        // No return while a sync is running.
        if (locked) return;   // block back button while levels are synced

        // check if one level selected
        if (getSelectedLevel(user) == 0) {
            // With no selected level the message is shown and the activity stays open.
            showMessage(0, "", getString(R.string.levels_msg_select_lvl));
            return;
        }

        // The store is flagged as closing before the activity finishes.
        viewModel.store.closing = true;
        super.onBackPressed();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
