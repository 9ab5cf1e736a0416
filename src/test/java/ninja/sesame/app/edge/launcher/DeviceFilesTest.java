/*
 * Checks how media-store entries become file links. setUp mounts a primary shared-storage volume
 * with all-files access turned off and registers FakeMediaProvider under the MediaStore authority.
 * The provider holds an image, an audio file and a folder, and MimeTypeToggles enables only the
 * image category. Each test then grants READ_EXTERNAL_STORAGE or withholds it, and checks which
 * files become links under the files meta id. The links are made through a media-change
 * notification, direct scans, the settings screen stopping, or not at all; the last test also
 * covers MIME-type normalisation.
 */
package ninja.sesame.app.edge.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.List;

import app.core.App;
import app.media.MediaLinkCreator;
import app.media.MediaStoreUtils;
import app.media.MimeTypeCollector;
import app.media.MimeTypeToggles;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.StartSyncs;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.settings.SettingsActivity;

/** The media store's files of the enabled MIME categories become file links. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {
    private Application app;

    @Before
    public void setUp() {
        ninja.sesame.app.edge.StartSyncs.await();
        app = RuntimeEnvironment.getApplication();
        // the device's shared storage, mounted, with the user's full access turned off
        File sdcard = ShadowEnvironment.addExternalDir("sdcard");
        // All-files access is set to MODE_IGNORED, so the tests' storage access comes from
        // READ_EXTERNAL_STORAGE alone, and the last test, which grants nothing, has none.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", sdcard, "Shared", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        StartSyncs.await();
        App.syncManager.removeAll(App.syncManager.gatherAllLinks());
        PrefsUtils.putStringDefault("files_type_toggles", "{}"); // prefs outlive a test
        // The file list is static, so it is cleared before the provider is registered to keep out
        // files from earlier tests.
        FakeMediaProvider.files.clear();
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        FakeMediaProvider.addFile(11, "beach.jpg", "image/jpeg");
        FakeMediaProvider.addFile(12, "song.mp3", "audio/mpeg");
        // A null MIME type marks a folder, which normalises to resource/folder.
        FakeMediaProvider.addFile(13, "Pictures", null);
        // Only images are on, so of the three entries only beach.jpg qualifies.
        MimeTypeToggles.INSTANCE.setToggle("image/*", true);
    }

    @Test
    public void mediaChangeMakesFileLinksOfEnabledCategories() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A one-element array lets the receiver set the flag the test reads.
        final boolean[] updated = {false};
        App.broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated[0] = true;
            }
        }, new IntentFilter("ninja.sesame.app.action.LINK_DATA_UPDATED"));

        // the observer registered at start rescans 5 s after the media store changes
        app.getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        for (int i = 0; i < 500 && !updated[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(updated[0]);

        List<Link.DeepLink> files = App.syncManager.gatherDeepLinks(Link.FILES_META_ID);
        assertEquals(1, files.size()); // music and folders are off
        Link.DeepLink beach = files.get(0);
        assertEquals("beach.jpg", beach.getDisplayLabel());
        // The link opens with ACTION_VIEW and the file's own MIME type, and its data URI ends with
        // the media id 11.
        Intent open = Intent.parseUri(beach.intentUri, 0);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/jpeg", open.getType());
        assertTrue(open.getData().toString().endsWith("/file/11"));
        assertTrue(((Link.AppMeta) App.syncManager.get(Link.FILES_META_ID)).childIds.contains(beach.getId()));
    }

    /** A category switched off keeps its files out, also once the screen's scan has listed their types. */
    @Test
    public void offCategoryStaysOutOnceItsTypesAreListed() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With images off and videos on, clip.mp4 is the only entry that qualifies.
        FakeMediaProvider.addFile(14, "clip.mp4", "video/mp4");
        MimeTypeToggles.INSTANCE.setToggle("image/*", false);
        MimeTypeToggles.INSTANCE.setToggle("video/*", true);
        // Running the type collector first, as the screen does, checks that listing the types does
        // not bring back the image category that was switched off.
        MediaStoreUtils.queryMediaStore(new MimeTypeCollector()); // the device-files screen's scan
        MediaStoreUtils.queryMediaStore(new MediaLinkCreator());

        List<Link.DeepLink> files = App.syncManager.gatherDeepLinks(Link.FILES_META_ID);
        assertEquals(1, files.size());
        assertEquals("clip.mp4", files.get(0).getDisplayLabel());
    }

    /** A category switched on after the screen paused and resumed (a permission dialog) is linked when it stops. */
    @Test
    public void screenRelinksOnStopAfterPauseAndResume() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        Bundle args = new Bundle();
        args.putString("id", Link.FILES_META_ID);
        settings.get().showScreen(SettingsActivity.FRAG_FILE_SHORTCUTS, args, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming stands for a permission dialog. Audio is switched on afterwards, so
        // stopping must rescan and link both beach.jpg and song.mp3.
        settings.pause().resume();

        MimeTypeToggles.INSTANCE.setToggle("audio/*", true);
        settings.pause().stop();
        // Polls for up to about 5 s for the second link.
        for (int i = 0; i < 500 && App.syncManager.gatherDeepLinks(Link.FILES_META_ID).size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, App.syncManager.gatherDeepLinks(Link.FILES_META_ID).size());
    }

    @Test
    public void categoriesAndMissingPermission() {
        assertEquals("image/*", MimeTypeToggles.normalizeMimeType("IMAGE/PNG"));
        assertEquals("audio/*", MimeTypeToggles.normalizeMimeType("application/x-flac"));
        assertEquals("video/*", MimeTypeToggles.normalizeMimeType("application/ogg"));
        assertEquals("resource/folder", MimeTypeToggles.normalizeMimeType(null));
        assertEquals("*/*", MimeTypeToggles.normalizeMimeType("application/pdf"));

        // without storage access nothing is read and no link is made
        assertFalse(MediaStoreUtils.queryMediaStore(new MediaLinkCreator()));
        assertTrue(App.syncManager.gatherDeepLinks(Link.FILES_META_ID).isEmpty());
    }
}
