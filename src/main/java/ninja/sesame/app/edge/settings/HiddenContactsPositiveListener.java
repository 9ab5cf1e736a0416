/*
 * Confirm button of the show-hidden-contacts dialog: applies true through the owning
 * HiddenContactsListener, which writes the preference and queues the contacts update.
 */
package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;

class HiddenContactsPositiveListener implements DialogInterface.OnClickListener {
    final HiddenContactsListener listener;

    HiddenContactsPositiveListener(HiddenContactsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        listener.applyHiddenContacts(true);
    }
}
