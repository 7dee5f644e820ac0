package info.norlevik.norlevik;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

// After a wrong move: retry (the move is taken back) or give up; the activity gets the choice's string id.
public class ChoiceDialog extends DialogFragment {

    public interface OnChoiceListener {
        void onChoice(int resId);
    }

    private static final int[] CHOICES = {R.string.choice_retry, R.string.choice_give_up};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        String[] items = {getString(CHOICES[0]), getString(CHOICES[1])};
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.move_wrong)
                .setItems(items, (d, which) -> ((OnChoiceListener) requireActivity()).onChoice(CHOICES[which]))
                .create();
    }
}
