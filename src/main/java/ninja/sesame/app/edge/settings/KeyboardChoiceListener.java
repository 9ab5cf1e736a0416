package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;

import app.util.PrefsUtils;

/**
 * Saves the tapped keyboard immediately and closes the dialog. This picker has no OK button.
 * It serves both keyboard pickers: the lock screen's (KeyboardClickListener) and the screen
 * edge's (KeyboardPicker).
 */
class KeyboardChoiceListener implements DialogInterface.OnClickListener {

    final KeyboardClickListener listener;
    final KeyboardPicker picker;

    KeyboardChoiceListener(KeyboardClickListener listener) {
        this.listener = listener;
        this.picker = null;
    }

    KeyboardChoiceListener(final KeyboardPicker picker) {
        this.listener = null;
        this.picker = picker;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Relies on values having been loaded by the click listener before the dialog was shown.
        // which indexes the value array that KeyboardPicker loaded when the dialog opened, so
        // labels and values must stay in the same order.
        final String selectedValue = (picker != null) ? KeyboardPicker.getKeyboardValues(picker)[which] : listener.values[which];
        PrefsUtils.putStringDefault("search_input_method", selectedValue);
        dialog.dismiss();
    }
}
