/*
 * Closes the search engine dialog without saving, by dismissing the AlertDialog that
 * SearchEngineDialog last showed.
 */
package ninja.sesame.app.edge.settings;

import android.view.View;

class SearchEngineCancelListener implements View.OnClickListener {
    final SearchEngineDialog dialog;

    SearchEngineCancelListener(SearchEngineDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.getDialog().dismiss();
    }
}
