/*
 * Edits the task-type filter kept in the activity's shared GameViewModel and leaves type 0 out of
 * the list. OK copies the choices back, saves them through the store and, unless the account state
 * is 1, asks for a new task with the reason "filter".
 */
package core;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.Arrays;

import db.LevelData;
import game.GameViewModel;
import info.norlevik.norlevik.R;

// The task types the next tasks may have; without a task in play a task of the new choice is looked for.
public class FilterDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GameViewModel vm = new ViewModelProvider(requireActivity()).get(GameViewModel.class);
        // Both arrays skip index 0, so row n stands for type code n+1, and toggles change only
        // this copy until OK is pressed.
        String[] types = Arrays.copyOfRange(LevelData.taskTypes, 1, LevelData.taskTypes.length);
        boolean[] checked = Arrays.copyOfRange(vm.options, 1, vm.options.length);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.menu_filter)
                .setMultiChoiceItems(types, checked, (d, which, on) -> checked[which] = on)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    System.arraycopy(checked, 0, vm.options, 1, checked.length);
                    vm.store.writeOptions(vm.options);
                    if (vm.accountState != 1) vm.requestTask("filter");
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
