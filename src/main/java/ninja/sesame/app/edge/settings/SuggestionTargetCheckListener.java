/*
 * Saves the suggestion target as soon as a radio button in SuggestionTargetDialog is checked.
 * chkGoogle stores google_app, and any other id stores search_engine. It then closes the dialog,
 * shows a toast and rebuilds the settings list.
 */
package ninja.sesame.app.edge.settings;

import android.widget.RadioGroup;
import android.widget.Toast;

import app.core.App;
import app.util.PrefsUtils;

import ninja.sesame.app.edge.R;

class SuggestionTargetCheckListener implements RadioGroup.OnCheckedChangeListener {
    final SuggestionTargetDialog dialog;

    SuggestionTargetCheckListener(SuggestionTargetDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        String prefValue = checkedId == R.id.chkGoogle ? "google_app" :"search_engine";
        PrefsUtils.putStringDefault("quick_search_suggestion_target", prefValue);

        if (dialog.getDialog() != null) dialog.getDialog().dismiss();
        Toast.makeText(App.context, R.string.settings_searchSettings_suggestionTargetSuccessToast, Toast.LENGTH_SHORT).show();

        SearchSettingsFragment.refreshList(dialog.adapter.fragment);
    }
}
