/*
 * Robolectric tests that back up and restore the app's data through its dialogs, its file handler
 * and BackupFiles. setUp seeds three kinds of data: a string pref, a user deep link written to the
 * link file, and a three-byte icon in the image cache. It also adds a shared-storage folder and
 * grants all-files access. Each backup runs through backUp, which drives BackupDialogActivity, and
 * runUntil pumps the main looper while background work finishes. The tests then open the
 * .sesamebak zip, or change the data, restore it, and check that the seeded values come back.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;
import android.view.View;
import android.net.Uri;
import android.content.Intent;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import app.backup.BackupFiles;
import app.core.App;
import app.edge.iab.Iab;
import app.util.ImageUtils;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.settings.backup.BackupDialogActivity;
import ninja.sesame.app.edge.settings.backup.RestoreDialogActivity;
import ninja.sesame.app.edge.settings.backup.RestoreFileHandlerActivity;

import static org.robolectric.Shadows.shadowOf;

/** Backup and restore through the app's dialogs, provider and backup agent. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Link id used both to seed the link and to find it again, in linkData.json and in the sync
     * manager after a restore.
     */
    private static final String USER_LINK = "deeplink://ninja.sesame.app.edge/user/backup-test";

    @Before
    public void setUp() throws Exception {
        // Awaited first, so the state seeded below is put in place only after StartSyncs.await
        // returns.
        StartSyncs.await();
        // the device's shared storage, and all-files access as the user grants it on the system page
        ShadowEnvironment.addExternalDir("storage");
        // Maps this process's uid to the app's package, so package lookups by uid find the app.
        shadowOf(App.context.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), App.context.getPackageName());
        shadowOf((android.app.Application) App.context).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        // "before" is the value every restore assertion expects back; the tests overwrite it with
        // "after" once the backup exists.
        PrefsUtils.putStringDefault("backup_test_key", "before");
        Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(USER_LINK);
        link.parentId = "ninja.sesame.app.edge";
        link.displayLabel = "backed up";
        // Put in memory and then saved to file; the first test expects USER_LINK inside the
        // backup's linkData.json.
        App.syncManager.put(link);
        App.syncManager.saveToFile();
        // Three bytes in the icon cache, which the backup must carry as the entry
        // icon_cache/icon_test.png.
        try (FileOutputStream out = new FileOutputStream(new File(ImageUtils.getCacheDir(App.context), "icon_test.png"))) {
            out.write(new byte[] {1, 2, 3});
        }
    }

    /**
     * Work may finish on another thread and post back to the main thread, so each round idles the
     * main looper and then sleeps 5 ms. The test fails with "timed out" if done is still false
     * after 10000 ms.
     */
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
        // setup() takes the activity through create, start and resume, so its views exist before
        // the name is typed.
        BackupDialogActivity dialog = Robolectric.buildActivity(BackupDialogActivity.class).setup().get();
        ((android.widget.EditText) dialog.findViewById(R.id.edBackupFilename)).setText(name);
        dialog.findViewById(R.id.btnBackup).performClick();
        // Waits for either outcome: a good backup finishes the dialog, while a refused name shows
        // a toast and leaves it open.
        runUntil(() -> dialog.isFinishing() || ShadowToast.getLatestToast() != null);
        return dialog;
    }

    @Test
    public void backupWritesTheAppDataToTheDeviceFolder() throws Exception {
        Activity dialog = backUp("first");
        assertTrue(dialog.isFinishing());
        // The typed name gets the .sesamebak extension and lands in BackupFiles.getBackupDir().
        File file = new File(BackupFiles.getBackupDir(), "first.sesamebak");
        assertTrue(BackupFiles.isValidBackup(file));
        try (ZipFile zip = new ZipFile(file)) {
            assertNotNull(zip.getEntry("icon_cache/icon_test.png"));
            // The zip holds the prefs as prefs.json and the links as linkData.json, both read here
            // as UTF-8 text.
            String prefs = new String(zip.getInputStream(zip.getEntry("prefs.json")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(prefs.contains("backup_test_key"));
            String links = new String(zip.getInputStream(zip.getEntry("linkData.json")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(links.contains(USER_LINK));
        }
    }

    @Test
    public void blankNameWritesNothing() throws Exception {
        // A name of only a space counts as blank, so the dialog stays open with the no-name toast.
        Activity dialog = backUp(" ");
        assertFalse(dialog.isFinishing());
        assertEquals(App.context.getString(R.string.settings_backRest_backupNoNameErrorToast), ShadowToast.getTextOfLatestToast());
        // listFiles gives null when the folder was never made, so both null and an empty array
        // mean nothing was written.
        File[] files = new File(BackupFiles.getBackupDir()).listFiles();
        assertTrue(files == null || files.length == 0);
    }

    /**
     * Backs up, changes the data, then restores from the restore dialog's list of the device folder.
     * A purchase in the backup stays out: only the store gives one.
     */
    @Test
    public void restoreFromTheDeviceFolderBringsTheBackupDataBack() throws Exception {
        // The controller is kept so the activity can be paused, stopped and destroyed at the end
        // of the test.
        org.robolectric.android.controller.ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();
        settings.showScreen(SettingsActivity.SCREEN_BACKUP_RESTORE, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.settings_backup).performClick();
        // Robolectric only records the started activity, so the test builds the backup dialog
        // itself through backUp.
        assertEquals(BackupDialogActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        Iab.setSkuPurchased("sesame_activation_1", true);
        backUp("saved");

        Iab.setSkuPurchased("sesame_activation_1", false);
        // Changes each of the three seeded kinds of data, so the restore must bring back the pref,
        // the link and the icon.
        PrefsUtils.putStringDefault("backup_test_key", "after");
        App.syncManager.removeTree(USER_LINK);
        App.syncManager.saveToFile();
        new File(ImageUtils.getCacheDir(App.context), "icon_test.png").delete();

        settings.findViewById(R.id.settings_restore).performClick();
        // The recorded intent is used to build RestoreDialogActivity, as the settings screen would
        // start it.
        Intent restoreIntent = shadowOf(settings).getNextStartedActivity();
        RestoreDialogActivity restore = Robolectric.buildActivity(RestoreDialogActivity.class, restoreIntent).setup().get();
        Spinner files = restore.findViewById(R.id.spinRestoreFile);
        // The spinner lists backups by name without the extension, so saved.sesamebak shows as
        // "saved".
        assertEquals("saved", files.getSelectedItem());
        restore.findViewById(R.id.btnRestore).performClick();
        // The restore asks for confirmation first; this clicks the positive button of that alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(restore::isFinishing);

        assertEquals("before", PrefsUtils.getStringDefault("backup_test_key", null));
        assertNotNull(App.syncManager.get(USER_LINK));
        assertTrue(new File(ImageUtils.getCacheDir(App.context), "icon_test.png").exists());
        assertFalse(Iab.isSkuPurchased("sesame_activation_1"));
        screen.pause().stop().destroy();
    }

    /** A .sesamebak opened from another app (VIEW) is restored after the user confirms. */
    @Test
    public void openedBackupFileIsRestored() throws Exception {
        backUp("shared");
        File file = new File(BackupFiles.getBackupDir(), "shared.sesamebak");
        PrefsUtils.putStringDefault("backup_test_key", "after");

        // The VIEW intent carries the backup MIME type, and resolveActivity checks that the
        // manifest routes it to RestoreFileHandlerActivity.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.ninja.sesame.app.backup");
        assertEquals(RestoreFileHandlerActivity.class.getName(),
                App.context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        RestoreFileHandlerActivity handler = Robolectric.buildActivity(RestoreFileHandlerActivity.class, view).setup().get();
        // Confirms the restore in the alert that the handler shows on start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success is reported as the message of a new alert, not as a toast. The check polls the
        // latest alert until its message equals the success string, and String.valueOf turns a
        // missing alert into "null" so the compare never throws.
        runUntil(() -> App.context.getString(R.string.settings_backRest_restoreSuccessToast).equals(
                String.valueOf(ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("before", PrefsUtils.getStringDefault("backup_test_key", null));
    }

    /** A file that is no backup is refused and changes nothing; an empty folder offers nothing. */
    @Test
    public void invalidFileIsRefusedAndEmptyFolderOffersNothing() throws Exception {
        // Built with no backup in the folder: the no-files text shows and the restore button is
        // disabled.
        RestoreDialogActivity restore = Robolectric.buildActivity(RestoreDialogActivity.class).setup().get();
        assertEquals(View.VISIBLE, restore.findViewById(R.id.txtRestoreNoFiles).getVisibility());
        assertFalse(restore.findViewById(R.id.btnRestore).isEnabled());

        // A temp file outside the backup folder with the right extension but plain text content,
        // so only the content can be refused.
        File bogus = File.createTempFile("bogus", ".sesamebak");
        java.nio.file.Files.write(bogus.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        assertFalse(BackupFiles.isValidBackup(bogus));
        // restoreBackup returns false and the pref still reads "before", so a failed restore
        // changes nothing.
        assertFalse(BackupFiles.restoreBackup(App.context, bogus));
        assertEquals("before", PrefsUtils.getStringDefault("backup_test_key", null));
    }
}
