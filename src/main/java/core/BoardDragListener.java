package core;

import android.view.DragEvent;
import android.view.View;

import game.GameViewModel;
import info.norlevik.norlevik.ActivityMain;

/**
 * Drops of a dragged piece: mode 1 on a board cell makes the move; a drop that makes none, or
 * mode 0 (a drop anywhere else on the screen), sends the piece back to its cell.
 */
public class BoardDragListener implements View.OnDragListener {
    private final ActivityMain activity;
    private final int mode;

    public BoardDragListener(ActivityMain activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        if (event.getAction() != DragEvent.ACTION_DROP) return true;
        GameViewModel vm = activity.gameViewModel;
        View source = (View) event.getLocalState();
        if (mode == 1 && activity.firebaseUser != null && !activity.mClickLocked) {
            vm.selectCell((String) view.getTag(), false);
            if (!vm.awaitingMove) {
                activity.renderBoard(vm.position);
                vm.afterMove();
                return true;
            }
        }
        vm.position.selected = "";
        activity.renderBoard(vm.position);
        if (source != null) activity.dragImageView.setImageResource(activity.pieceImageRes(vm.pieceAt((String) source.getTag())));
        activity.animateDragReturn(view, event, mode == 1, source);
        return true;
    }
}
