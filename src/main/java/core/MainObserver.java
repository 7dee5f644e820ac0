/*
 * Follows the game model for ActivityMain: mode 0 gets a TaskInfo and redraws only the task panel,
 * and mode 1 gets a command map whose result code picks the reaction. Codes 2400, 3001, 3005, 3100
 * and 3200 each do one narrow thing and return. Any other code refreshes the whole screen from the
 * model and opens or closes the loading dialog.
 */
package core;

import android.view.View;

import androidx.lifecycle.Observer;

import com.yandex.mobile.ads.common.AdRequestConfiguration;

import java.util.Map;

import game.GameViewModel;
import info.norlevik.norlevik.ActivityMain;
import info.norlevik.norlevik.ChoiceDialog;

// The main screen following its game: mode 0 the task panel, mode 1 the game's codes (GameViewModel).
public class MainObserver implements Observer<Object> {
    private final ActivityMain activity;
    private final int mode;

    public MainObserver(ActivityMain activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onChanged(Object value) {
        if (mode == 0) {
            activity.showTaskInfo((GameViewModel.TaskInfo) value);
            return;
        }
        GameViewModel vm = activity.gameViewModel;
        // A null map, or one without a code, gives -1, which falls through to the full refresh.
        int code = BaseActivity.getResultCode((Map<Integer, Integer>) value);
        switch (code) {
            case 2400:
                activity.applyBoardColors();
                // The cells are rebuilt rather than redrawn, because how they are built depends on
                // the moving mode.
                activity.cellViews = activity.createBoardCells(vm.moving);
                activity.renderBoard(vm.position);
                return;
            case 3001:
                // The tag lookup stops repeated 3001 codes from stacking choice dialogs.
                if (activity.getSupportFragmentManager().findFragmentByTag("choice") == null)
                    new ChoiceDialog().show(activity.getSupportFragmentManager(), "choice");
                return;
            case 3005:
                activity.promptLayout.setVisibility(View.GONE);
                return;
            case 3100:
                activity.findViewById(info.norlevik.norlevik.R.id.main_btn_announce).setVisibility(View.VISIBLE);
                return;
            case 3200:
                // The game's interstitial: once a session, when the player moves on to the next task
                if (!activity.mInterstitialShown && activity.mInterstitialAdLoader != null)
                    activity.mInterstitialAdLoader.loadAd(new AdRequestConfiguration.Builder("R-M-XXXXXXX-3").build());
                return;
        }
        activity.mClickLocked = vm.taskInfo.loading;
        activity.setAuthUiState(vm.viewMode);
        activity.showTaskInfo(vm.taskInfo);
        activity.renderBoard(vm.position);
        activity.updateMenuForAuth(activity.firebaseUser != null);
        // Code 2300 opens the loading dialog and any other code closes it; pending fragment
        // transactions run first, so a show still queued is applied before the close.
        if (code == 2300) activity.showLoadingDialog(true);
        else {
            activity.getSupportFragmentManager().executePendingTransactions();
            activity.showLoadingDialog(false);
        }
        // Code 3300 also shows the model's notice as an untitled message.
        if (code == 3300) activity.showMessage(0, "", vm.notice);
    }
}
