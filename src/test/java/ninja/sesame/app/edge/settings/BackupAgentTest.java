/*
 * Loads the backup agent class named in the manifest and runs a backup and a restore through it,
 * as the backup service would. The first backup writes the default prefs as one saved_preferences
 * entity and fills a new state file. Passing that file back as the old state makes the next backup
 * write nothing. Restoring the saved entity brings the prefs back and updates
 * AppConstants.installTime.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;

import app.core.App;
import app.core.AppConstants;
import app.util.PrefsUtils;

import static org.robolectric.Shadows.shadowOf;

/** The backup agent the manifest names, driven as Android's backup service drives it. */
@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    private static BackupAgent agent() throws Exception {
        // backupAgentName comes from the manifest's application entry, and the class is built
        // through its no-argument constructor.
        String name = App.context.getApplicationInfo().backupAgentName;
        BackupAgent agent = (BackupAgent) Class.forName(name).getDeclaredConstructor().newInstance();
        // BackupAgentController runs the agent's onCreate before it is used.
        return BackupAgentController.of(agent).create().get();
    }

    private static ParcelFileDescriptor open(File f, int mode) throws Exception {
        // MODE_CREATE is added to every mode so that a missing file is created.
        return ParcelFileDescriptor.open(f, mode | ParcelFileDescriptor.MODE_CREATE);
    }

    @Test
    public void backsUpOnceThenRestores() throws Exception {
        PrefsUtils.putLongDefault("sesame_first_installed", 1234L);
        PrefsUtils.putBooleanDefault("sesame_v1_user", true);
        BackupAgent agent = agent();
        File oldState = File.createTempFile("old1", ".state");
        File newState = File.createTempFile("new1", ".state");

        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // The old state file is empty, so this backup runs as a first backup.
        agent.onBackup(open(oldState, ParcelFileDescriptor.MODE_READ_ONLY), out, open(newState, ParcelFileDescriptor.MODE_READ_WRITE));
        assertEquals(1, shadowOf(out).getEntities().size());
        BackupDataEntity entity = shadowOf(out).getEntities().get(0);
        assertEquals("saved_preferences", entity.key());
        // The entity bytes are read as UTF-8 text, and only the install time 1234 is looked for in
        // them.
        assertTrue(new String(entity.data(), StandardCharsets.UTF_8).contains("1234"));

        // the new state says "done": a later backup writes nothing
        BackupDataOutput again = BackupDataOutputFactory.newInstance();
        agent.onBackup(open(newState, ParcelFileDescriptor.MODE_READ_ONLY), again, open(File.createTempFile("new2", ".state"), ParcelFileDescriptor.MODE_READ_WRITE));
        assertEquals(0, shadowOf(again).getEntities().size());

        // a restore on a new device: unknown entities are skipped, the known one sets the prefs
        PrefsUtils.putLongDefault("sesame_first_installed", 1L);
        PrefsUtils.putBooleanDefault("sesame_v1_user", false);
        // Entities come in the order built here, "other" first; 1 is passed as the app version
        // code.
        agent.onRestore(BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("other", "x"))
                .addEntity(BackupDataEntity.create("saved_preferences", entity.data()))
                .build(), 1, open(File.createTempFile("restore", ".state"), ParcelFileDescriptor.MODE_READ_WRITE));
        assertEquals(1234L, PrefsUtils.getLongDefault("sesame_first_installed", 0));
        assertTrue(PrefsUtils.getBooleanDefault("sesame_v1_user", false));
        // The restore also sets the install time held in AppConstants.
        assertEquals(1234L, AppConstants.installTime);
    }
}
