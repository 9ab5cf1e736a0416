/*
 * Inflates its layout through the view binding, makes each of its two rows start its own dialog
 * activity, and sets the toolbar title and up arrow through BaseSettingsFragment.
 */
package ninja.sesame.app.edge.settings.backup;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.binding.BackupRestoreFragmentBinding;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.settings.BaseSettingsFragment;

/**
 * The backup and restore screen (SCREEN_BACKUP_RESTORE): one row opens the backup dialog, the
 * other the restore dialog.
 */
public class BackupRestoreFragment extends BaseSettingsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final BackupRestoreFragmentBinding binding = BackupRestoreFragmentBinding.inflate(inflater, container, false);
        // Each tap starts a new activity from the row's context; no result comes back to this
        // screen.
        binding.backupItem.setOnClickListener(
            v -> startActivity(new Intent(v.getContext(), BackupDialogActivity.class)));
        binding.restoreItem.setOnClickListener(
            v -> startActivity(new Intent(v.getContext(), RestoreDialogActivity.class)));

        setTitle2(getString(R.string.settings_backRest_title));
        setHomeUpEnabled(true);
        return binding.getRoot();
    }
}
