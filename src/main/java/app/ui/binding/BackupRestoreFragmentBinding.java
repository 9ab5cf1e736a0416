/*
 * Binds the settings_frag_backup_restore layout to typed fields for its backup item, restore item
 * and toolbar. inflate creates the views without attaching them, optionally adds the root to the
 * parent, then calls bind. bind resolves each child by id in that order and throws with the
 * resource name of the first one missing. getRoot returns the LinearLayout root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.settings.SettingsItemView;

public final class BackupRestoreFragmentBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final SettingsItemView backupItem;

    @NonNull
    public final SettingsItemView restoreItem;

    @NonNull
    public final Toolbar toolbar;

    private BackupRestoreFragmentBinding(
            @NonNull LinearLayout rootView,
            @NonNull SettingsItemView backupItem,
            @NonNull SettingsItemView restoreItem,
            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.backupItem = backupItem;
        this.restoreItem = restoreItem;
        this.toolbar = toolbar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BackupRestoreFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the inflater from attaching. The parent, when given, only supplies
        // layout parameters, and the addView below is the single attach point.
        View root = inflater.inflate(R.layout.settings_frag_backup_restore, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BackupRestoreFragmentBinding bind(@NonNull View rootView) {
        // Each id is recorded before its lookup so a missing view can be reported by name.
        int id;
        // The block ends either at the return, when every view is found, or at a break that leaves
        // id on the failing lookup. For example, id is R.id.settings_restore when only the restore
        // item is absent.
        missingId: {
            id = R.id.settings_backup;
            SettingsItemView backupItem = ViewBindings.findChildViewById(rootView, id);
            if (backupItem == null) {
                break missingId;
            }

            id = R.id.settings_restore;
            SettingsItemView restoreItem = ViewBindings.findChildViewById(rootView, id);
            if (restoreItem == null) {
                break missingId;
            }

            id = R.id.settings_toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            return new BackupRestoreFragmentBinding((LinearLayout) rootView, backupItem,
                    restoreItem, toolbar);
        }
        // getResourceName turns the numeric id into its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
