/*
 * Shows the award alert for the "level" argument: 6 gives the grandmaster title, and any other
 * value, including a missing one read as 0, gives the master title; the title also fills the
 * congratulation text.
 */
package core;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.norlevik.norlevik.R;

// The award for user level 5 (master) or 6 (grandmaster), argument "level".
public class CongratsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getString(requireArguments().getInt("level") == 6 ? R.string.main_menu_gross : R.string.main_menu_master);
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(getString(R.string.congrats_text, title))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
