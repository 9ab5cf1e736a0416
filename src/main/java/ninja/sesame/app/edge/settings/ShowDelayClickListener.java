/*
 * Opens the show-delay dialog with OK and Cancel buttons. Each click reloads the labels and values
 * from resources and preselects the saved delay. The three helper listeners share this object's
 * state: the choice listener writes selectedIndex, the OK listener reads selectedIndex with values
 * to save, and the cancel listener touches neither.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.Arrays;

import ninja.sesame.app.edge.R;
import app.util.PrefsUtils;

class ShowDelayClickListener implements View.OnClickListener {

    final LockScreenFragment fragment;

    ShowDelayClickListener(LockScreenFragment lockScreenFragment) {
        this.fragment = lockScreenFragment;
        // The helpers are made once and reused by every dialog; because they hold this object,
        // they see the values reloaded on each click.
        choiceListener = new ShowDelayChoiceListener(this);
        okListener = new ShowDelayOkListener(this);
        cancelListener = new ShowDelayCancelListener(this);
    }

    private String[] labels = null;
    String[] values = null;

    @Override
    public void onClick(View view) {
        labels = fragment.getResources().getStringArray(R.array.settings_lockScreen_showDelayLabels);
        values = fragment.getResources().getStringArray(R.array.settings_lockScreen_showDelayValues);

        long delayMs = PrefsUtils.getLongDefault("lock_screen_show_delay", -1L);
        String value = Long.toString(delayMs);
        // The index is -1 when the saved delay, which is "-1" if unset, is not among the values;
        // no row is then checked, and pressing OK without tapping a row saves nothing.
        selectedIndex = Arrays.asList(values).indexOf(value);

        AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getActivity());
        dialog.setTitle(R.string.settings_lockScreen_showDelayDialog_title);
        dialog.setSingleChoiceItems(labels, selectedIndex, choiceListener);
        dialog.setPositiveButton(R.string.all_okButton, okListener);
        dialog.setNegativeButton(R.string.all_cancelButton, cancelListener);
        dialog.create().show();
    }

    /**
     * Written by the choice listener and read by the OK listener. Each click resets it to the saved
     * delay's index, or -1 if none matches.
     */
    int selectedIndex = -1;

    private final DialogInterface.OnClickListener choiceListener;
    private final DialogInterface.OnClickListener okListener;
    private final DialogInterface.OnClickListener cancelListener;
}
