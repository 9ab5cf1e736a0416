/*
 * Opens the recents-count dialog and holds the value chosen in it. onClick seeds
 * selectedRecentsCount from the preference, the choice listener overwrites it, and the dismiss
 * listener saves whatever it holds, so a cancel rewrites the unchanged value. The choice listener
 * has to set the value before it calls dismiss, or the old count is saved.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import app.util.PrefsUtils;

import ninja.sesame.app.edge.R;

class RecentsCountPicker implements View.OnClickListener {
    private int[] recentsCountOptions;
    private int selectedRecentsCount;

    private DialogInterface.OnClickListener choiceListener;
    private DialogInterface.OnDismissListener dismissListener;

    final ScreenEdgeFragment fragment;

    RecentsCountPicker(ScreenEdgeFragment fragment) {
        this.fragment = fragment;

        this.recentsCountOptions = new int[]{0, 5, 10};
        // Stays -1 only until the first onClick, which seeds it before the dialog can be
        // dismissed.
        this.selectedRecentsCount = -1;

        this.choiceListener = new RecentsCountChoiceListener(this);
        this.dismissListener = new RecentsCountDismissListener(this);
    }

    @Override
    public void onClick(View v) {
        final int initialRecentsCount = PrefsUtils.getIntDefault("edge_recents_count", 10);
        selectedRecentsCount = initialRecentsCount;

        // A stored count outside the options, say 7, gives -1: no item is checked, and a cancel
        // writes 7 back.
        final int checkedIndex = ArrayUtils.indexOf(recentsCountOptions, initialRecentsCount);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        dialogBuilder.setTitle(R.string.settings_edge_appCountDialogTitle);

        // i.e. {0, 5, 10} -> "0, 5, 10"
        final String optionsString = Arrays.toString(recentsCountOptions).split("[\\[\\]]")[1];
        final String[] options = optionsString.split(", ");

        dialogBuilder.setSingleChoiceItems(options, checkedIndex, choiceListener);
        dialogBuilder.setOnDismissListener(dismissListener);
        dialogBuilder.show();
    }

    static int getSelectedRecentsCount(RecentsCountPicker picker) {
        return picker.selectedRecentsCount;
    }

    static int[] getRecentsCountOptions(RecentsCountPicker picker) {
        return picker.recentsCountOptions;
    }

    static void setSelectedRecentsCount(RecentsCountPicker picker, final int value) {
        picker.selectedRecentsCount = value;
    }

}
