/*
 * Handles a tap in the recents-count dialog: it maps the tapped position to its option number,
 * stores that on the picker and dismisses the dialog, and the dismiss listener then saves it.
 */
package ninja.sesame.app.edge.settings;

import android.content.DialogInterface;

class RecentsCountChoiceListener implements DialogInterface.OnClickListener {
    final RecentsCountPicker picker;

    RecentsCountChoiceListener(final RecentsCountPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final int newValue = RecentsCountPicker.getRecentsCountOptions(picker)[which];

        // store new value in picker for the dismiss listener
        RecentsCountPicker.setSelectedRecentsCount(picker, newValue);

        dialog.dismiss();
    }
}
