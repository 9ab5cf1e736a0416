/*
 * Handles Cancel for the show-hidden-contacts confirm dialog, also reached from its cancel
 * listener. Nothing was written before confirmation, so it rebinds the switch to the stored
 * preference through ViewUtils.bindSwitchToPref, then dismisses the dialog.
 */
package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;
import android.widget.CompoundButton;

import app.util.ViewUtils;

class HiddenContactsNegativeListener implements DialogInterface.OnClickListener {
    final HiddenContactsListener listener;
    final CompoundButton button;

    HiddenContactsNegativeListener(HiddenContactsListener listener, CompoundButton button) {
        this.listener = listener;
        this.button = button;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ViewUtils.bindSwitchToPref(button,
            listener.adapter.hiddenContactsListener,
            "contacts_show_hidden", false);
        dialogInterface.dismiss();
    }
}
