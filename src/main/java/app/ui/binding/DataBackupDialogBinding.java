/*
 * Binds the dialog_settings_data_backup layout, a ConstraintLayout whose backup and cancel
 * buttons, filename field, progress bar, destination spinner and inner container become public
 * fields. Either inflate overload ends in bind, which checks the six children one after another. A
 * binding is returned only when all six exist. The first missing one stops the lookups and is
 * reported by resource name in a NullPointerException. The one-argument inflate passes no parent
 * and does not attach.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBindings;

import ninja.sesame.app.edge.R;

public final class DataBackupDialogBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button backupButton;

    @NonNull
    public final Button cancelButton;

    @NonNull
    public final EditText filenameEdit;

    @NonNull
    public final ContentLoadingProgressBar progressBar;

    @NonNull
    public final Spinner whereSpinner;

    @NonNull
    public final LinearLayout dialogContainer;

    private DataBackupDialogBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull Button backupButton,
            @NonNull Button cancelButton,
            @NonNull EditText filenameEdit,
            @NonNull ContentLoadingProgressBar progressBar,
            @NonNull Spinner whereSpinner,
            @NonNull LinearLayout dialogContainer) {
        this.rootView = rootView;
        this.backupButton = backupButton;
        this.cancelButton = cancelButton;
        this.filenameEdit = filenameEdit;
        this.progressBar = progressBar;
        this.whereSpinner = whereSpinner;
        this.dialogContainer = dialogContainer;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DataBackupDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater has no parent to take layout parameters from.
        // attachToParent false keeps addView from running on null.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DataBackupDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false means the inflater does not attach the root itself. Any attach happens in the
        // single addView below, which needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_settings_data_backup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DataBackupDialogBinding bind(@NonNull View rootView) {
        // Each id is recorded before its lookup so a missing view can be reported by name.
        int id;
        // Lookups go through the six ids in a fixed order. For example, if the filename field is
        // absent, the two buttons are already found and id holds R.id.edBackupFilename at the
        // break. The progress bar, spinner and container are then never searched.
        missingId: {
            id = R.id.btnBackup;
            Button backupButton = ViewBindings.findChildViewById(rootView, id);
            if (backupButton == null) {
                break missingId;
            }

            id = R.id.btnCancel;
            Button cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.edBackupFilename;
            EditText filenameEdit = ViewBindings.findChildViewById(rootView, id);
            if (filenameEdit == null) {
                break missingId;
            }

            id = R.id.progress_circular;
            ContentLoadingProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.spinBackupWhere;
            Spinner whereSpinner = ViewBindings.findChildViewById(rootView, id);
            if (whereSpinner == null) {
                break missingId;
            }

            id = R.id.vgDialog;
            LinearLayout dialogContainer = ViewBindings.findChildViewById(rootView, id);
            if (dialogContainer == null) {
                break missingId;
            }

            // The cast requires the layout root to be a ConstraintLayout; all six children are
            // known to be non-null here.
            return new DataBackupDialogBinding((ConstraintLayout) rootView, backupButton,
                    cancelButton, filenameEdit, progressBar, whereSpinner, dialogContainer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
