package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;

import app.util.PrefsUtils;

/**
 * Saves the tapped keyboard immediately and closes the dialog. This picker has no OK button.
 */
class KeyboardChoiceListener implements DialogInterface.OnClickListener {

    final KeyboardClickListener listener;

    KeyboardChoiceListener(KeyboardClickListener listener) {
        this.listener = listener;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Relies on values having been loaded by the click listener before the dialog was shown.
        PrefsUtils.putStringDefault("search_input_method", listener.values[which]);
        dialog.dismiss();
    }
}
