/*
 * Handles the Cancel button of the show-delay dialog and does nothing, so neither the saved delay
 * nor selectedIndex changes.
 */
package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;

class ShowDelayCancelListener implements DialogInterface.OnClickListener {

    final ShowDelayClickListener listener;

    ShowDelayCancelListener(ShowDelayClickListener listener) {
        this.listener = listener;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
