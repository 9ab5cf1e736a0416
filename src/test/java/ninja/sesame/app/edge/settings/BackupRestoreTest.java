package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import app.backup.BackupFiles;
import app.core.App;
import app.util.ImageUtils;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.settings.backup.BackupDialogActivity;

import static org.robolectric.Shadows.shadowOf;

/** Backup and restore (J32) through the app's dialogs, provider and backup agent. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Before
    public void setUp() throws Exception {
        StartSyncs.await();
        // the device's shared storage, and all-files access as the user grants it on the system page
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(App.context.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), App.context.getPackageName());
        shadowOf((android.app.Application) App.context).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        PrefsUtils.putStringDefault("backup_test_key", "before");
        Link.AppMeta meta = new Link.AppMeta("com.example.backup");
        App.syncManager.put(meta);
        App.syncManager.saveToFile();
        try (FileOutputStream out = new FileOutputStream(new File(ImageUtils.getCacheDir(App.context), "icon_test.png"))) {
            out.write(new byte[] {1, 2, 3});
        }
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Runs the backup dialog with the given file name to the device folder. */
    static Activity backUp(String name) throws InterruptedException {
        BackupDialogActivity dialog = Robolectric.buildActivity(BackupDialogActivity.class).setup().get();
        ((android.widget.EditText) dialog.findViewById(R.id.edBackupFilename)).setText(name);
        dialog.findViewById(R.id.btnBackup).performClick();
        runUntil(() -> dialog.isFinishing() || ShadowToast.getLatestToast() != null);
        return dialog;
    }

    @Test
    public void backupWritesTheAppDataToTheDeviceFolder() throws Exception {
        Activity dialog = backUp("first");
        assertTrue(dialog.isFinishing());
        File file = new File(BackupFiles.getBackupDir(), "first.sesamebak");
        assertTrue(BackupFiles.isValidBackup(file));
        try (ZipFile zip = new ZipFile(file)) {
            assertNotNull(zip.getEntry("icon_cache/icon_test.png"));
            String prefs = new String(zip.getInputStream(zip.getEntry("prefs.json")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(prefs.contains("backup_test_key"));
            String links = new String(zip.getInputStream(zip.getEntry("linkData.json")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(links.contains("com.example.backup"));
        }
    }

    @Test
    public void blankNameWritesNothing() throws Exception {
        Activity dialog = backUp(" ");
        assertFalse(dialog.isFinishing());
        assertEquals(App.context.getString(R.string.settings_backRest_backupNoNameErrorToast), ShadowToast.getTextOfLatestToast());
        File[] files = new File(BackupFiles.getBackupDir()).listFiles();
        assertTrue(files == null || files.length == 0);
    }
}
