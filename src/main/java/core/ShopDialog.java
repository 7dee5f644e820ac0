/*
 * Builds a plain alert from the "title" and "msg" argument strings, with one OK button that only
 * closes it.
 */
package core;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

// A title and a message ("title", "msg").
public class ShopDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if no bundle was set.
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("msg"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
