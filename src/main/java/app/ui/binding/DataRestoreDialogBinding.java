/*
 * Binds the dialog_settings_data_restore layout. Its ConstraintLayout root holds cancel and
 * restore buttons, a progress bar, a file spinner, a browse text, a no-files text and an inner
 * container. inflate, with or without a parent, produces the view tree and calls bind, which
 * resolves the seven children strictly in that order. A binding exists only when every child was
 * found. Otherwise bind throws a NullPointerException carrying the resource name of the first
 * absent id, so no partly filled binding is ever returned.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBindings;

import ninja.sesame.app.edge.R;

public final class DataRestoreDialogBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button cancelButton;

    @NonNull
    public final Button restoreButton;

    @NonNull
    public final ContentLoadingProgressBar progressBar;

    @NonNull
    public final Spinner fileSpinner;

    @NonNull
    public final TextView browseText;

    @NonNull
    public final TextView noFilesText;

    @NonNull
    public final LinearLayout dialogContainer;

    private DataRestoreDialogBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull Button cancelButton,
            @NonNull Button restoreButton,
            @NonNull ContentLoadingProgressBar progressBar,
            @NonNull Spinner fileSpinner,
            @NonNull TextView browseText,
            @NonNull TextView noFilesText,
            @NonNull LinearLayout dialogContainer) {
        this.rootView = rootView;
        this.cancelButton = cancelButton;
        this.restoreButton = restoreButton;
        this.progressBar = progressBar;
        this.fileSpinner = fileSpinner;
        this.browseText = browseText;
        this.noFilesText = noFilesText;
        this.dialogContainer = dialogContainer;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DataRestoreDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience overload that passes no parent and does not attach. Without a parent, the
        // inflater has no parent to take layout parameters from for the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DataRestoreDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, and the parent, if any, only shapes layout
        // parameters. attachToParent true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.dialog_settings_data_restore, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DataRestoreDialogBinding bind(@NonNull View rootView) {
        // Each id is recorded before its lookup so a missing view can be reported by name.
        int id;
        // The block runs seven find-and-check steps, and each break leaves id at the id that
        // failed. For example, if txtRestoreNoFiles is missing, id is R.id.txtRestoreNoFiles and
        // vgDialog is never looked up.
        missingId: {
            id = R.id.btnCancel;
            Button cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.btnRestore;
            Button restoreButton = ViewBindings.findChildViewById(rootView, id);
            if (restoreButton == null) {
                break missingId;
            }

            id = R.id.progress_circular;
            ContentLoadingProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.spinRestoreFile;
            Spinner fileSpinner = ViewBindings.findChildViewById(rootView, id);
            if (fileSpinner == null) {
                break missingId;
            }

            id = R.id.txtRestoreBrowse;
            TextView browseText = ViewBindings.findChildViewById(rootView, id);
            if (browseText == null) {
                break missingId;
            }

            id = R.id.txtRestoreNoFiles;
            TextView noFilesText = ViewBindings.findChildViewById(rootView, id);
            if (noFilesText == null) {
                break missingId;
            }

            id = R.id.vgDialog;
            LinearLayout dialogContainer = ViewBindings.findChildViewById(rootView, id);
            if (dialogContainer == null) {
                break missingId;
            }

            // Reached only after all seven lookups returned non-null; the cast requires a
            // ConstraintLayout root.
            return new DataRestoreDialogBinding((ConstraintLayout) rootView, cancelButton,
                    restoreButton, progressBar, fileSpinner, browseText, noFilesText,
                    dialogContainer);
        }
        // Resolves the numeric id to its resource name so the exception states which view the
        // layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
