/*
 * Shows a two-item dialog that opens MainActivity with the search or the settings action, then
 * finishes when the dialog goes away.
 */
package ninja.sesame.app.edge.omni;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.core.DebugLog;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.MainActivity;

/**
 * The search-bar widget's menu (SHOW_WIDGET_MENU): a short list that opens the search or the
 * settings. It closes with its dialog.
 */
public class WidgetMenuActivity extends Activity {
    /**
     * This field holds the dialog shown in onCreate.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] items = {getString(R.string.widgetMenu_search), getString(R.string.widgetMenu_settings)};
        dialog = new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Item 0 opens the search. Any other index opens the settings.
                        String action = which == 0 ? MainActivity.ACTION_OPEN_SEARCH : MainActivity.ACTION_OPEN_SETTINGS;
                        try {
                            startActivity(new Intent(WidgetMenuActivity.this, MainActivity.class).setAction(action));
                        } catch (Throwable t) {
                            DebugLog.logStackTrace("WidgetMenu", t);
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // Choosing an item also dismisses the list dialog, so the activity
                        // finishes after both a choice and a cancel.
                        finish();
                    }
                })
                .create();
        dialog.show();
    }
}
