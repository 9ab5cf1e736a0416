/*
 * Opens the sort-by dialog and holds the mode chosen in it. onClick seeds selectedSortBy from the
 * preference, which defaults to "hybrid". The choice listener replaces that value and the dismiss
 * listener writes it back. The choice listener must store its value before dismissing, or the
 * seeded mode is saved.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.apache.commons.lang3.ArrayUtils;
import app.core.AppConstants;
import app.util.PrefsUtils;

import ninja.sesame.app.edge.R;

class SortByPicker implements View.OnClickListener {
    private String selectedSortBy;

    private DialogInterface.OnClickListener choiceListener;
    private DialogInterface.OnDismissListener dismissListener;

    final ScreenEdgeFragment fragment;

    SortByPicker(ScreenEdgeFragment fragment) {
        this.fragment = fragment;

        this.choiceListener = new SortByChoiceListener(this);
        this.dismissListener = new SortByDismissListener(this);
    }

    @Override
    public void onClick(View v) {
        final String initialSortBy = PrefsUtils.getStringDefault("edge_recents_sort_by", "hybrid");
        selectedSortBy = initialSortBy;

        // A stored mode not found in sortModes gives -1, and the dialog opens with nothing
        // checked.
        final int sortModeIndex = ArrayUtils.indexOf(AppConstants.sortModes, initialSortBy);

        // Names are listed as recent, frequent, hybrid. The choice listener maps a position
        // through AppConstants.sortModes, so both must share this order. The strings are read from
        // the fragment, which fills them in onCreateView.
        final String[] sortModeNames = {
            ScreenEdgeFragment.getRecentSortDetail(fragment),
            ScreenEdgeFragment.getFrequentSortDetail(fragment),
            ScreenEdgeFragment.getHybridSortDetail(fragment)
        };

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        dialogBuilder.setTitle(R.string.settings_edge_sortByDialog_title);
        dialogBuilder.setSingleChoiceItems(sortModeNames, sortModeIndex, choiceListener);
        dialogBuilder.setOnDismissListener(dismissListener);
        dialogBuilder.show();
    }

    static String getSelectedSortBy(SortByPicker picker) {
        return picker.selectedSortBy;
    }

    static void setSelectedSortBy(SortByPicker picker, final String value) {
        picker.selectedSortBy = value;
    }

}
