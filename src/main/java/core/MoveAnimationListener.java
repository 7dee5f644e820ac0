package core;

import android.view.View;
import android.view.animation.Animation;

import info.norlevik.norlevik.ActivityMain;

// The end of a move's animation: the board shows the move, then the game goes on.
public class MoveAnimationListener implements Animation.AnimationListener {
    private final ActivityMain activity;

    public MoveAnimationListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.movingPieceView.setVisibility(View.INVISIBLE);
        activity.renderBoard(activity.gameViewModel.position);
        activity.gameViewModel.afterMove();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
