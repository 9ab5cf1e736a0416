/*
 * Settings screen for debug options: a crash-report switch, a native-search switch and a button
 * that sends a user-written debug report. The view binding lives from onCreateView to
 * onDestroyView, and refreshSwitches does nothing outside that span. Each switch listener writes
 * its preference through PrefToggleListener and then calls refreshSwitches. That call rebinds both
 * switches and rewrites the crash-report details with an upper-case ON or OFF label. The send
 * button opens a dialog whose send button checks the network and the message before posting a
 * pretty-printed JSON report.
 */
package ninja.sesame.app.edge.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.core.App;
import app.core.DebugLog;
import app.background.HttpUtils;
import app.debug.DebugReport;
import app.ui.binding.DebugMsgDialogBinding;
import app.ui.binding.DebugOptsBinding;
import app.util.PrefsUtils;
import app.util.SystemUtils;
import app.util.ViewUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.json.JsonFormatter;

public final class DebugOptionsFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Log tag for this screen's DebugLog entries.
     */
    private final String tag = "DebugData";
    private boolean verboseLogging;
    private DebugOptsBinding binding;
    public Map<Integer, View> views = new LinkedHashMap<>();

    public DebugOptionsFragment() {
        super();
    }

    private static final void showDebugDialog(DebugOptionsFragment fragment, View view) {
        DebugMsgDialogBinding dlgBind = DebugMsgDialogBinding.inflate(fragment.getLayoutInflater(), (ViewGroup)null, false);
        // The positive button gets a null listener here, and its click handler is replaced on the
        // next lines. With AlertDialog's own button handling, the dialog closes on every click.
        // Replacing the button's listener lets a failed check leave it open.
        AlertDialog dlg = (new AlertDialog.Builder(fragment.getActivity())).setView((View)dlgBind.getRoot()).setCancelable(true).setNegativeButton(R.string.all_cancelButton, ViewUtils.dismissListener).setPositiveButton(R.string.settings_prefs_debugDataDialog_sendButton, (DialogInterface.OnClickListener)null).show();
        View.OnClickListener listener = v -> sendDebugReport(dlgBind, fragment, dlg, v);
        // -1 is DialogInterface.BUTTON_POSITIVE. The button exists only after show(), so this must
        // follow it.
        dlg.getButton(-1).setOnClickListener(listener);
    }

    private static final void sendDebugReport(DebugMsgDialogBinding dlgBind, DebugOptionsFragment fragment, AlertDialog dialog, View it) {
        // This check and the blank-message check return before dismissing the dialog, so the user
        // can fix the problem and press send again.
        if (!SystemUtils.isNetworkConnected()) {
            Toast.makeText(App.context, R.string.settings_prefs_debugDataDialog_noConnErrorToast, 0).show();
            return;
        }

        try {
            // Trimming turns a message of only spaces into an empty string, which the blank check
            // then rejects.
            String msg = kotlin.text.StringsKt.trim(dlgBind.messageEdit.getText().toString()).toString();
            if (kotlin.text.StringsKt.isBlank(msg)) {
                Toast.makeText(App.context, R.string.settings_prefs_debugDataDialog_noMsgErrorToast, 0).show();
                return;
            }

            // The report is tagged "UserMsg", carries the message, and is turned into indented
            // JSON text before posting.
            String report = JsonFormatter.prettyPrint(DebugReport.buildReport$default("UserMsg", msg, null, 4, null));
            HttpUtils.ResultCallback callback = new HttpUtils.ResultCallback() {
                @Override
                public void run() {
                    // Run by the post task as its result callback; it clears the local log file
                    // before showing the success toast.
                    DebugLog.clearLogFile();
                    Toast.makeText(App.context, R.string.settings_prefs_debugDataDialog_successToast, 0).show();
                }
            };

            if (fragment.verboseLogging) {
                DebugLog.logTagged(fragment.tag, "Sending debug report with msg of " + report.length() + " chars");
            }

            // The whole report string is the single body argument passed to the task.
            new HttpUtils.PostBodyTask("https://reports.example/app/report/debug", callback).execute(new String[]{report});
        } catch (Throwable t) {
            DebugLog.logStackTrace(fragment.tag, t);
            Toast.makeText(App.context, R.string.settings_prefs_debugDataDialog_errorToast, 0).show();
        }
        // Reached after the post has started or after an error, but not after either early return.
        dialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on resume picks up preference values changed while the screen was hidden.
        this.refreshSwitches();
    }

    public final void refreshSwitches() {
        // Guards the callers that can run after onDestroyView has cleared the binding.
        if (this.binding == null) {
            return;
        }

        // Crash reports default to off, while native search below defaults to on.
        ViewUtils.bindSwitchToPref(getBinding().reportCrashItem, this.crashReportListener, "send_crash_reports", false);
        boolean sendReports = PrefsUtils.getBoolean2(getActivity(), "send_crash_reports", false);
        String state = getString((sendReports) ? R.string.all_onLabel : R.string.all_offLabel);
        // A fixed locale keeps the upper-casing the same on every device, for example under a
        // Turkish locale with its dotted i.
        Locale locale = Locale.US;
        String upperState = state.toUpperCase(locale);
        getBinding().reportCrashItem.setDetails(getString(R.string.settings_prefs_debugDataDetails, upperState));
        ViewUtils.bindSwitchToPref(getBinding().nativeSearchItem, this.nativeSearchListener, "use_native_search", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = DebugOptsBinding.inflate(inflater, container, false);
        getBinding().sendDebugDataButton.setOnClickListener(this.debugButtonListener);
        this.setTitle2(this.getResources().getString(R.string.app_fragName_debugOpts));
        this.setHomeUpEnabled(true);
        View root = getBinding().getRoot();
        return root;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        this.refreshSwitches();
    }

    private DebugOptsBinding getBinding() {
        // Throws NullPointerException if used outside the view's lifetime, which refreshSwitches
        // avoids by checking first.
        return Objects.requireNonNull(this.binding);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets the destroyed views go and makes later refreshSwitches calls
        // no-ops.
        this.binding = null;
        this.clearViews();
    }

    public void clearViews() {
        this.views.clear();
    }

    /**
     * Passing this fragment as the change listener stops onSharedPreferenceChanged from firing for
     * this write. The switches are then refreshed directly so the details text follows the new
     * state.
     */
    private final CompoundButton.OnCheckedChangeListener crashReportListener = (CompoundButton.OnCheckedChangeListener)(new PrefToggleListener("send_crash_reports", this) {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            super.onCheckedChanged(buttonView, isChecked);
            DebugOptionsFragment.this.refreshSwitches();
        }
    });
    private final CompoundButton.OnCheckedChangeListener nativeSearchListener = (CompoundButton.OnCheckedChangeListener)(new PrefToggleListener("use_native_search", this) {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            super.onCheckedChanged(buttonView, isChecked);
            DebugOptionsFragment.this.refreshSwitches();
        }
    });
    private final View.OnClickListener debugButtonListener = view -> showDebugDialog(this, view);
}
