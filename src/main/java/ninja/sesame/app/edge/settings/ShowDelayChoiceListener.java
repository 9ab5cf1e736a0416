/*
 * Stores the index of the tapped delay row in the shared selectedIndex without saving it;
 * ShowDelayOkListener saves it when OK is pressed.
 */
package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;

class ShowDelayChoiceListener implements DialogInterface.OnClickListener {

    final ShowDelayClickListener listener;

    ShowDelayChoiceListener(ShowDelayClickListener listener) {

        this.listener = listener;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.selectedIndex = which;
    }
}
