/*
 * When OK is pressed, parses the value at the chosen index into a long and saves it as
 * "lock_screen_show_delay"; it saves nothing if no row was chosen.
 */
package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;

import app.util.PrefsUtils;

class ShowDelayOkListener implements DialogInterface.OnClickListener {

    final ShowDelayClickListener listener;

    ShowDelayOkListener(ShowDelayClickListener listener) {
        this.listener = listener;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener.selectedIndex != -1) {
            // Long.parseLong turns a value such as "3000" into 3000 and throws on any value that
            // is not a plain decimal long.
            PrefsUtils.putLongDefault("lock_screen_show_delay", Long.parseLong(listener.values[listener.selectedIndex]));
        }
    }
}
