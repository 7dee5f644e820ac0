/*
 * A please-wait alert holding a spinner; it has no buttons and can't be cancelled, so it stays
 * until the code that showed it dismisses it.
 */
package core;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.norlevik.norlevik.R;

// Shown while a task loads.
public class LoadingDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.text_please_wait)
                .setView(new ProgressBar(requireContext()))
                .create();
    }
}
