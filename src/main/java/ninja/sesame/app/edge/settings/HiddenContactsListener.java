/*
 * Handles the show-hidden-contacts switch on the links settings screen. Switching off writes the
 * preference at once; switching on first shows a confirm dialog, whose Cancel path goes through
 * HiddenContactsNegativeListener and whose confirm path calls back into applyHiddenContacts
 * through HiddenContactsPositiveListener.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.contactactions.ContactsSync;

import app.core.App;

import app.util.PrefsUtils;

import ninja.sesame.app.edge.R;

class HiddenContactsListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Gives the dialog listeners the fragment, for its activity, and the adapter's
     * hiddenContactsListener, for rebinding the switch.
     */
    final LinksConfigFragment.ConfigAdapter adapter;

    HiddenContactsListener(LinksConfigFragment.ConfigAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Writes the preference, then queues a contacts update; SERIAL_EXECUTOR runs queued AsyncTasks
     * one at a time, so rapid toggles give sequential updates rather than parallel ones.
     */
    void applyHiddenContacts(boolean isChecked) {
        PrefsUtils.putBooleanDefault("contacts_show_hidden", isChecked);

        new ContactsSync.ContactsUpdateTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        Toast.makeText(App.context,
            R.string.settings_linksConfig_hiddenContactsConfirmDlg_toast, Toast.LENGTH_SHORT)
            .show();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Does nothing when the fragment's getActivity() is null.
        final FragmentActivity activity = adapter.fragment.getActivity();
        if (activity == null) {
            return;
        }

        // if the user is disabling, just handle it. if they enable, ask for approval.
        if (!isChecked) {
            applyHiddenContacts(false);
        }
        else {
            // Cancel, or dismissing the dialog, puts the switch back off; confirm applies true.
            // Neither writes anything until pressed.
            final HiddenContactsNegativeListener cancel = new HiddenContactsNegativeListener(this, compoundButton);
            final AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_linksConfig_hiddenContactsConfirmDlg_title)
                .setMessage(R.string.settings_linksConfig_hiddenContactsConfirmDlg_msg)
                .setNegativeButton(R.string.all_cancelButton, cancel)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Passing BUTTON_NEGATIVE lets back-press and outside-touch share one code
                        // path with the Cancel button.
                        cancel.onClick(d, DialogInterface.BUTTON_NEGATIVE);
                    }
                })
                .setPositiveButton(R.string.settings_linksConfig_hiddenContactsConfirmDlg_showBtn, new HiddenContactsPositiveListener(this));

            dialog.show();
        }
    }
}
