package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;

import app.util.PrefsUtils;

/**
 * Saves the keyboard at once on a tap and then closes the dialog.
 */
class KeyboardChoiceListener implements DialogInterface.OnClickListener {
    final KeyboardPicker picker;

    KeyboardChoiceListener(final KeyboardPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // which indexes the value array that KeyboardPicker loaded when the dialog opened, so
        // labels and values must stay in the same order.
        final String selectedValue = KeyboardPicker.getKeyboardValues(picker)[which];
        PrefsUtils.putStringDefault("search_input_method", selectedValue);
        dialog.dismiss();
    }
}
