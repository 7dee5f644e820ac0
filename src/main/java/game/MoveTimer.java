package game;

import android.os.CountDownTimer;

// The pause before the task's reply to a right move; its length follows the speed setting.
public class MoveTimer extends CountDownTimer {
    private final GameViewModel vm;

    public MoveTimer(GameViewModel vm, long totalMillis, long stepMillis) {
        super(totalMillis, stepMillis);
        this.vm = vm;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        vm.playReply();
    }
}
