/*
 * Robolectric test of the file-shortcuts screen. It first warns while the app lacks storage
 * access, then hides the warning once access is granted. After that its first row switches image
 * files on. The test mounts a primary shared volume and sets all-files access to ignored through
 * app ops. It opens the screen, grants READ_EXTERNAL_STORAGE, reruns onResume so the fragment
 * checks again, then clicks the images switch and reads the saved toggles.
 */
package ninja.sesame.app.edge.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import app.core.App;
import app.media.MimeTypeToggles;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.R;

/** The device-files screen switches MIME categories and warns without storage access. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesSettingsTest extends ScreensTestBase {
    @Test
    public void warnsWithoutAccessThenTogglesCategories() {
        PrefsUtils.putStringDefault("files_type_toggles", "{}"); // prefs outlive a test
        // A mounted primary volume backed by this folder gives the screen shared storage to ask
        // about.
        File sdcard = ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(App.context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", sdcard, "Shared", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // All-files access set to MODE_IGNORED, so only READ_EXTERNAL_STORAGE, granted later, can
        // clear the warning.
        shadowOf(App.context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                App.context.getApplicationInfo().uid, App.context.getPackageName(), AppOpsManager.MODE_IGNORED);

        Fragment frag = open(SettingsActivity.FRAG_FILE_SHORTCUTS, null);
        View warning = frag.getView().findViewById(R.id.settings_filesPermWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());

        shadowOf((android.app.Application) App.context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // onResume is called directly because the warning is refreshed when the screen resumes.
        frag.onResume();
        idle();
        assertEquals(View.GONE, warning.getVisibility());

        RecyclerView list = frag.getView().findViewById(R.id.settings_config_recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        // Position 0 is the images row, as the label check below confirms.
        SettingsItemView images = (SettingsItemView) list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(frag.getString(R.string.settings_linksConfigFiles_imagesLabel), images.getLabel().toString());
        click(images.getSwitch());
        assertTrue(MimeTypeToggles.INSTANCE.loadToggles().get("image/*"));
    }
}
