/*
 * Opens a single-choice dialog listing keyboard options for the search input preference, with the
 * stored choice checked. The label and value arrays are reloaded from resources on each click and
 * kept in fields, so getKeyboardValues returns null until the first click. Dialog taps go to the
 * choice listener built in the constructor, which is handed this picker.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import org.apache.commons.lang3.ArrayUtils;
import app.util.PrefsUtils;

import ninja.sesame.app.edge.R;

class KeyboardPicker implements View.OnClickListener {
    private String[] keyboardLabels, keyboardValues;
    private DialogInterface.OnClickListener choiceListener;

    final ScreenEdgeFragment fragment;

    KeyboardPicker(final ScreenEdgeFragment fragment) {
        this.fragment = fragment;

        this.keyboardLabels = null;
        this.keyboardValues = null;
        this.choiceListener = new KeyboardChoiceListener(this);
    }

    @Override
    public void onClick(final View v) {
        // Labels and values are parallel arrays, so one dialog position indexes both.
        keyboardLabels = fragment.getResources().getStringArray(R.array.settings_keyboardLabels);
        keyboardValues = fragment.getResources().getStringArray(R.array.settings_keyboardValues);

        final String selectedValue = PrefsUtils.getStringDefault("search_input_method", SettingsDefaults.defaultKeyboard);
        // A stored value missing from the values array gives -1, and the dialog then opens with no
        // item checked.
        final int selectedValueIndex = ArrayUtils.indexOf(keyboardValues, selectedValue);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        dialogBuilder.setTitle(R.string.settings_edge_keyboardDialog_title);
        dialogBuilder.setSingleChoiceItems(keyboardLabels, selectedValueIndex, choiceListener);

        final Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    static String[] getKeyboardValues(KeyboardPicker picker) {
        // Null before the first onClick, since only onClick fills this field.
        return picker.keyboardValues;
    }
}
