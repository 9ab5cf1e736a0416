/*
 * Opens the suggestion source picker. Each click inflates a new dialog view and checks the button
 * for the saved suggestion_src value. It then attaches SuggestionSourceCheckListener, which saves
 * on the next change. The shown dialog is kept so that listener can dismiss it.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import app.util.PrefsUtils;

import org.apache.commons.lang3.ArrayUtils;

import ninja.sesame.app.edge.R;

class SuggestionSourceDialog implements View.OnClickListener {
    final SearchSettingsFragment.SearchSettingsAdapter adapter;
    private final RadioGroup.OnCheckedChangeListener checkListener;
    private Dialog dialog;
    private RadioGroup radioGroup;

    SuggestionSourceDialog(SearchSettingsFragment.SearchSettingsAdapter adapter) {
        this.adapter = adapter;
        this.checkListener = new SuggestionSourceCheckListener(this);
    }

    Dialog getDialog() {
        return dialog;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity c = adapter.fragment.getActivity();
        if (c == null) return;

        View dialogView = LayoutInflater.from(c).inflate(R.layout.dialog_settings_suggestion_source, null, false);

        // preselect the current value
        String prefValue = PrefsUtils.getStringDefault("suggestion_src", "google");
        int indexOf = ArrayUtils.indexOf(adapter.getSourceValues(), prefValue);
        // A saved value it doesn't recognize falls to the last entry, none. For example, a saved
        // "bing" gives -1, which becomes 2 and checks chkNone.
        if (indexOf == -1) indexOf = adapter.getSourceLabels().length -1;

        if (indexOf == 0) {
            ((RadioButton) dialogView.findViewById(R.id.chkGoogle)).setChecked(true);
        }
        else if (indexOf == 1) {
            ((RadioButton) dialogView.findViewById(R.id.chkDuckDuckGo)).setChecked(true);
        }
        else {
            ((RadioButton) dialogView.findViewById(R.id.chkNone)).setChecked(true);
        }
        radioGroup = dialogView.findViewById(R.id.radioGroup);

        // Attached after the preselection, so checking the saved value doesn't trigger a save;
        // only a user's change does.
        radioGroup.setOnCheckedChangeListener(checkListener);

        dialog = new AlertDialog.Builder(adapter.fragment.getActivity()).setView(dialogView).setCancelable(true).create();
        dialog.show();
    }

}
