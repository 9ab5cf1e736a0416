/*
 * Opens the search engine picker from the settings list. Each click inflates a fresh dialog view,
 * checks the radio button for the saved engine URL and refills the custom field from its own saved
 * pref. The RadioGroup and the custom EditText stay in fields so SearchEngineSaveListener can read
 * them. The shown AlertDialog also stays in a field so the cancel and save listeners can dismiss
 * it. Nothing is written here; saving happens only in the save listener.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.util.PrefsUtils;

import org.apache.commons.lang3.ArrayUtils;

import androidx.fragment.app.FragmentActivity;

import ninja.sesame.app.edge.R;

class SearchEngineDialog implements View.OnClickListener {
    final SearchSettingsFragment.SearchSettingsAdapter adapter;
    private final View.OnClickListener cancelListener;
    private final View.OnClickListener saveListener;
    private AlertDialog dialog;
    private RadioGroup radioGroup;
    private EditText customField;

    SearchEngineDialog(SearchSettingsFragment.SearchSettingsAdapter adapter) {
        this.adapter = adapter;
        this.cancelListener = new SearchEngineCancelListener(this);
        this.saveListener = new SearchEngineSaveListener(this);
    }

    AlertDialog getDialog() {
        return dialog;
    }

    RadioGroup getRadioGroup() {
        return radioGroup;
    }

    EditText getCustomField() {
        return customField;
    }

    /**
     * The custom URL field can be edited only while the custom button is checked.
     */
    private void updateCustomField(RadioGroup group, int x) {
        customField.setEnabled(x == R.id.chkCustom);
    }

    @Override
    public void onClick(View v) {
        FragmentActivity c = adapter.fragment.getActivity();
        if (c == null) return;

        View dialogView = LayoutInflater.from(c).inflate(R.layout.dialog_settings_search_engine, null, false);

        radioGroup = dialogView.findViewById(R.id.radioGroup);
        customField = dialogView.findViewById(R.id.edCustomEngine);
        // This listener is registered before the preselection below, so checking the first button
        // also sets the custom field's enabled state.
        radioGroup.setOnCheckedChangeListener((group, x) -> updateCustomField(group, x));

        String prefValue = PrefsUtils.getStringDefault("quick_search_search_engine", "https://www.google.com/search?q=%s");
        // The radio buttons follow the engineUrls order. A URL not in that array, such as a saved
        // custom template, gives -1 and falls to the custom button.
        int index = ArrayUtils.indexOf(adapter.getEngineUrls(), prefValue);
        if (index == 0) {
            ((RadioButton) dialogView.findViewById(R.id.chkBing)).setChecked(true);
        }
        else if (index == 1) {
            ((RadioButton) dialogView.findViewById(R.id.chkDDG)).setChecked(true);
        }
        else if (index == 2) {
            ((RadioButton) dialogView.findViewById(R.id.chkGoogle)).setChecked(true);
        }
        else if (index == 3) {
            ((RadioButton) dialogView.findViewById(R.id.chkStartPage)).setChecked(true);
        }
        else {
            ((RadioButton) dialogView.findViewById(R.id.chkCustom)).setChecked(true);
        }

        prefValue = PrefsUtils.getStringDefault("quick_search_search_engine_custom", "");
        ((EditText)dialogView.findViewById(R.id.edCustomEngine)).setText(prefValue);

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(cancelListener);
        dialogView.findViewById(R.id.btnSave).setOnClickListener(saveListener);

        // The dialog is kept so the cancel and save listeners dismiss this one.
        dialog = new AlertDialog.Builder(adapter.fragment.getActivity()).setView(dialogView).setCancelable(true).show();
    }
}
