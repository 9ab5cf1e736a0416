/*
 * Checks and stores the search engine chosen in SearchEngineDialog. The checked radio button maps
 * to a fixed URL template, or to the custom field's text, and the result must contain a %s
 * placeholder. On success it saves the template, reloads the quick search templates, dismisses the
 * dialog, rebuilds the settings list and shows a toast. On failure it shows an error toast and
 * leaves the dialog open.
 */
package ninja.sesame.app.edge.settings;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;
import app.util.PrefsUtils;

import ninja.sesame.app.edge.R;

class SearchEngineSaveListener implements View.OnClickListener {
    final SearchEngineDialog dialog;

    SearchEngineSaveListener(SearchEngineDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            // This stays null when no button is checked, and the isEmpty test below treats that as
            // invalid.
            String value = null;
            int id = dialog.getRadioGroup().getCheckedRadioButtonId();
            if (id == R.id.chkBing) {
                value = "https://www.bing.com/search?q=%s";
            }
            else if (id == R.id.chkDDG) {
                value = "https://duckduckgo.com/?q=%s";
            }
            else if (id == R.id.chkGoogle) {
                value = "https://www.google.com/search?q=%s";
            }
            else if (id == R.id.chkStartPage) {
                value = "https://www.startpage.com/do/search?q=%s";
            }
            else if (id == R.id.chkCustom) {
                value = dialog.getCustomField().getText().toString();
            }

            if (TextUtils.isEmpty(value) || !value.contains("%s")) {
                Toast.makeText(App.context, R.string.settings_searchSettings_searchEngineErrorToast, Toast.LENGTH_SHORT).show();
                return;
            }
            else {
                PrefsUtils.putStringDefault("quick_search_search_engine", value);
                // The custom text is also stored on its own so the dialog can refill its field
                // later.
                if (id == R.id.chkCustom) {
                    PrefsUtils.putStringDefault("quick_search_search_engine_custom", value);
                }

                AppResources.loadQuickSearchTemplates();
                dialog.getDialog().dismiss();
                SearchSettingsFragment.refreshList(dialog.adapter.fragment);
                Toast.makeText(App.context, R.string.settings_searchSettings_searchEngineSuccessToast, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Throwable t) {
            // Any failure is only logged, and the dialog stays open.
            DebugLog.logStackTrace("SearchSettingsFrag", t);
        }
    }
}
