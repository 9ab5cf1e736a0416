/*
 * Opens a single-choice dialog for the search keyboard on the lock screen. Each click reloads the
 * keyboard labels and values from resources and preselects the row whose value matches the saved
 * "search_input_method" value. KeyboardChoiceListener then saves the tapped row by indexing
 * values, which is why values is package-visible and must stay in the same order as labels.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.apache.commons.lang3.ArrayUtils;
import ninja.sesame.app.edge.R;
import app.util.PrefsUtils;

class KeyboardClickListener implements View.OnClickListener {

    final LockScreenFragment fragment;

    KeyboardClickListener(LockScreenFragment lockScreenFragment) {
        this.fragment = lockScreenFragment;
        // The choice listener keeps this object and reads values only when a row is tapped, which
        // always happens after onClick has filled them in.
        choiceListener = new KeyboardChoiceListener(this);
    }

    private String[] labels = null;
    String[] values = null;

    @Override
    public void onClick(View view) {
        labels = fragment.getResources().getStringArray(R.array.settings_keyboardLabels);
        values = fragment.getResources().getStringArray(R.array.settings_keyboardValues);

        String defaultId = SettingsDefaults.defaultKeyboard;
        String value = PrefsUtils.getStringDefault("search_input_method", defaultId);
        // This is -1 when the saved value is not in the list, and the dialog then opens with no
        // row checked.
        int selectedIndex = ArrayUtils.indexOf(values, value);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        dialogBuilder.setTitle(R.string.settings_lockScreen_keyboardDialog_title);
        dialogBuilder.setSingleChoiceItems(labels, selectedIndex, choiceListener);
        dialogBuilder.create().show();
    }

    private final DialogInterface.OnClickListener choiceListener;
}
