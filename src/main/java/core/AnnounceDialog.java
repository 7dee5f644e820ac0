/*
 * Builds the announcement alert from the "msg" and "link" arguments and hides the main screen's
 * announcement button as it is created, so the host must be ActivityMain.
 */
package core;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.norlevik.norlevik.ActivityMain;
import info.norlevik.norlevik.R;

// The announcement's message and link ("msg", "link"); once shown it counts as seen for this user.
public class AnnounceDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing argument reads as empty, so no link means plain text and no open button.
        String msg = requireArguments().getString("msg", ""), link = requireArguments().getString("link", "");
        ((ActivityMain) requireActivity()).hideAnnouncementButton();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(link.isEmpty() ? msg : msg + "\n\n" + link)
                .setPositiveButton(android.R.string.ok, null);
        // Opening the link goes through ACTION_VIEW with the parsed URI.
        if (!link.isEmpty())
            builder.setNeutralButton(R.string.open_link, (d, w) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        return builder.create();
    }
}
