/*
 * Saves the suggestion source as soon as a radio button in SuggestionSourceDialog is checked, with
 * no separate save step. chkNone stores the empty string, chkDuckDuckGo stores duckduckgo, and any
 * other id stores google. It then closes the dialog, shows a toast and rebuilds the settings list.
 */
package ninja.sesame.app.edge.settings;

import android.widget.RadioGroup;
import android.widget.Toast;

import app.core.App;
import app.util.PrefsUtils;

import ninja.sesame.app.edge.R;

class SuggestionSourceCheckListener implements RadioGroup.OnCheckedChangeListener {
    final SuggestionSourceDialog dialog;

    SuggestionSourceCheckListener(SuggestionSourceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        String prefValue = checkedId == R.id.chkNone ? "" : checkedId == R.id.chkDuckDuckGo ? "duckduckgo" : "google";
        PrefsUtils.putStringDefault("suggestion_src", prefValue);

        if (dialog.getDialog() != null) dialog.getDialog().dismiss();
        Toast.makeText(App.context, R.string.settings_searchSettings_suggestionSourceSuccessToast, Toast.LENGTH_SHORT).show();

        SearchSettingsFragment.refreshList(dialog.adapter.fragment);
    }
}
