package core;

import android.content.ClipData;
import android.view.MotionEvent;
import android.view.View;

import game.GameViewModel;
import info.norlevik.norlevik.ActivityMain;

/**
 * A touch on a board cell starts dragging the piece of the side to move on it: at once when
 * moving is drag-only (2), on the first move of the finger when taps also work (0).
 */
public final class CellTouchListener implements View.OnTouchListener {
    private final ActivityMain activity;

    public CellTouchListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        GameViewModel vm = activity.gameViewModel;
        String cell = (String) v.getTag();
        int action = event.getActionMasked();
        boolean start = action == MotionEvent.ACTION_MOVE || (action == MotionEvent.ACTION_DOWN && vm.moving == 2);
        if (!start || activity.firebaseUser == null || activity.mClickLocked || !vm.awaitingMove || !vm.isOwnPiece(cell))
            return false;
        vm.position.selected = cell;
        v.startDragAndDrop(ClipData.newPlainText("cell", cell), new View.DragShadowBuilder(v), v, 0);
        return true;
    }
}
