/*
 * Manages the lock-screen daily image, whose state is a JSON map in preferences under
 * daily_img_file_map holding a current and a next image URL. DailyImageUpdateTask runs
 * refreshDailyImages, which only on Wi-Fi and at most once per interval fetches both URLs from a
 * server, stores the map, prunes the image directory and downloads what is missing. Files are
 * named by the last path segment of their URL, so applyLockScreenBackground and
 * saveWallpaperToGallery find the current file from the map alone, and advanceToNextImage promotes
 * next to current without network access.
 */
package app.background;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Window;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import app.core.App;
import app.core.AppConstants;
import app.core.DebugLog;

import app.util.PrefsUtils;
import app.util.SystemUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.json.JsonFormatter;

public class DailyImageController {
    /**
     * Fetches through Picasso resized to the screen constants with the no-store policies, so the
     * bitmap is kept in neither Picasso's memory cache nor the network cache, then writes it as
     * PNG; returns true only if compress was reached without a throwable.
     */
    private static boolean downloadDailyImage(final String imgUrl) {
        boolean ok = false;
        BufferedOutputStream bos = null;
        try {
            final Bitmap bitmap = Picasso.get()
                    .load(HttpUtils.mapAddress(imgUrl))
                    .resize(AppConstants.shortSide, AppConstants.longSide)
                    .memoryPolicy(MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_STORE)
                    .get();

            final String imgName = fileNameFromUrl(imgUrl);
            final File file = new File(getImageDir(), imgName);
            bos = new BufferedOutputStream(new FileOutputStream(file), 32 * 1024);
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            ok = true;
        }
        catch (Throwable err) {
            DebugLog.logStackTrace("DailyImgCtrl", err);
        }
        finally {
            IOUtils.closeQuietly(bos);
        }
        return ok;
    }

    private static String fileNameFromUrl(final String imgUrl) {
        // Example: a URL ending in /imgs/a.jpg?x=1 gives a.jpg, since the query is not part of the
        // path.
        return Uri.parse(imgUrl).getLastPathSegment();
    }

    private static File getImageDir() {
        final File dir = new File(App.context.getFilesDir(), "daily_images");
        // Called on every access so callers never check that the directory exists; the mkdirs
        // result is not used.
        dir.mkdirs();
        return dir;
    }

    /**
     * Rewrites the map with next as current and next cleared, then broadcasts DAILY_IMAGE_UPDATED;
     * a second call before the next refresh returns at the check below.
     */
    public static void advanceToNextImage() {
        final String rawImageMapJson = PrefsUtils.getStringDefault("daily_img_file_map", null);
        if (rawImageMapJson == null) {
            return;
        }

        try {
            final JsonObject imageMap = JsonParser.parseString(rawImageMapJson).getAsJsonObject();

            // Covers both a map with no next key and one holding JSON null, whichever form a
            // cleared next takes.
            if (!imageMap.has("next") || imageMap.get("next").isJsonNull()) {
                return;
            }

            final String nextImage = imageMap.get("next").getAsString();
            if (nextImage != null && !nextImage.isEmpty()) {
                final String newImageMapJson = JsonFormatter.buildJson("current", nextImage, "next", null);

                PrefsUtils.putStringDefault("daily_img_file_map", newImageMapJson);
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.DAILY_IMAGE_UPDATED"));
            }
        }
        catch (Throwable err) {
            DebugLog.logStackTrace("DailyImgCtrl", err);
        }
    }

    /**
     * Copies the current daily file into a subfolder of public Pictures, or writes the bundled
     * default as JPEG at quality 85 when no map is stored, then asks the media scanner to index
     * it. A map whose current file is absent throws FileNotFoundException, caught and reported as
     * false.
     */
    public static boolean saveWallpaperToGallery() {
        final File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File errorDir = new File(publicDir + "/Sesame");

        try {
            final String rawImageMapJson = PrefsUtils.getStringDefault("daily_img_file_map", null);
            final File outFile;
            if (rawImageMapJson != null) {
                final JsonObject imageMap = JsonParser.parseString(rawImageMapJson).getAsJsonObject();
                final String currentUrl = imageMap.get("current").getAsString();
                final String currentImageName = fileNameFromUrl(currentUrl);

                final File currentFile = new File(getImageDir(), currentImageName);
                if (!currentFile.exists()) {
                    throw new FileNotFoundException("daily image " + currentImageName + " does not exist");
                }

                outFile = new File(errorDir, currentImageName);
                FileUtils.copyFile(currentFile, outFile);
            }
            else {
                final Resources res = App.context.getResources();
                final Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.default_daily_image);
                errorDir.mkdirs();
                outFile = new File(errorDir, "default_image.jpeg");
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, new FileOutputStream(outFile));
            }

            DebugLog.logInfo("DailyImageController: saved wallpaper to %s", outFile.getAbsolutePath());
            MediaScannerConnection.scanFile(App.context, new String[] {outFile.getAbsolutePath()}, null, null);
            return true;
        }
        catch (Throwable err) {
            DebugLog.logStackTrace("DailyImgCtrl", err);
            return false;
        }
    }

    /**
     * Sets the window background and returns any OutOfMemoryError met, or null. With the
     * preference off the background is transparent; otherwise the current daily file is used when
     * it exists and decodes, and every other outcome falls back to the bundled default resource.
     */
    public static OutOfMemoryError applyLockScreenBackground(final Window window) {
        boolean showDailyImage = PrefsUtils.getBooleanDefault(
                "lock_screen_daily_img_enabled", true);
        OutOfMemoryError err2 = null;

        if (!showDailyImage) {
            final Drawable transparency = new ColorDrawable(0);
            window.setBackgroundDrawable(transparency);
            return null;
        }

        String currentImageName = null;
        try {
            final String rawImageMapJson = PrefsUtils.getStringDefault("daily_img_file_map", null);
            if (!TextUtils.isEmpty(rawImageMapJson)) {
                final JsonObject imageMap = JsonParser.parseString(rawImageMapJson).getAsJsonObject();
                final String currentUrl = imageMap.get("current").getAsString();
                currentImageName = fileNameFromUrl(currentUrl);

                final File currentFile = new File(getImageDir(), currentImageName);
                if (currentFile.exists()) {
                    final Drawable wallpaper = Drawable.createFromPath(currentFile.getAbsolutePath());
                    if (wallpaper != null) {
                        window.setBackgroundDrawable(wallpaper);
                        return null;
                    }
                }
            }
        }
        catch (OutOfMemoryError err) {
            // The error is kept for the caller, yet the default resource is still tried below; if
            // that also runs out of memory, its error replaces this one.
            err2 = err;
        }
        catch (Throwable err) {
            DebugLog.logError("DailyImgCtrl", "DailyImageController: failed to set daily image to file %s", currentImageName);
            DebugLog.logStackTrace("DailyImgCtrl", err);
        }

        try {
            window.setBackgroundDrawableResource(R.drawable.default_daily_image);
        }
        catch (OutOfMemoryError err) {
            err2 = err;
        }
        return err2;
    }

    /**
     * Gates in order: both lock-screen preferences, the interval since the last recorded run, then
     * Wi-Fi. daily_img_last_run is written only after downloads are attempted, so every early
     * return leaves the next call free to try again.
     */
    private static boolean refreshDailyImages() {
        try {
            final boolean showDailyImage = PrefsUtils.getBooleanDefault(
                    "lock_screen_enabled", false)
                    && PrefsUtils.getBooleanDefault(
                    "lock_screen_daily_img_enabled", true);
            if (!showDailyImage) {
                return false;
            }

            final long timeNow = System.currentTimeMillis();
            final long lastRun = PrefsUtils.getLongDefault("daily_img_last_run", -1);
            // Example: lastRun 1,000,000 and now 40,000,000 differ by 39,000,000, under
            // 43,200,000, so nothing runs; the default -1 lets the first run through.
            if (timeNow - lastRun < 43200000L) {
                return false;
            }

            // Uses the raw offset, which leaves out daylight saving. Example: +5.5 h gives
            // hourOffset 5 and minuteOffset 30, formatted +0530, and -3.5 h gives -0330.
            final float offset = TimeZone.getDefault().getRawOffset() / 3600000F;
            final int hourOffset = (int) offset;
            final int minuteOffset = Math.abs((int) ((offset - hourOffset) * 60f));
            final String serverUrl = String.format(Locale.US, "https://updates.example/app/update/backgroundImageUrls?tz=%s", String.format(Locale.US, "%+03d%02d", hourOffset, minuteOffset));

            if (!SystemUtils.isWifiConnected()) {
                return false;
            }

            final HttpUtils.HttpResponse response = HttpUtils.get(serverUrl, null, null);
            if (response.failed || TextUtils.isEmpty(response.body)) {
                DebugLog.logError("DailyImgCtrl", "URL error: %d : %s", response.statusCode, response.body);
                DebugLog.logStackTrace("DailyImgCtrl", response.error);
                return false;
            }

            final JsonObject json = JsonParser.parseString(response.body).getAsJsonObject();
            final String currentUrl = json.get("currImgUrl").getAsString();
            final String nextUrl = json.get("nextImgUrl").getAsString();
            if (TextUtils.isEmpty(currentUrl) || TextUtils.isEmpty(nextUrl)) {
                return false;
            }

            final String newImageMapJson = JsonFormatter.buildJson("current", currentUrl, "next", nextUrl);
            // The map is saved before the downloads, so the file names derived below are the ones
            // the other methods will look up.
            PrefsUtils.putStringDefault("daily_img_file_map", newImageMapJson);

            final File imgDir = getImageDir();
            final String currentImgName = fileNameFromUrl(currentUrl);
            final String nextImgName = fileNameFromUrl(nextUrl);

            // clear out invalid files:
            final File[] files = imgDir.listFiles();
            // Files named neither current nor next are deleted, keeping at most the two live
            // images across refreshes.
            for (final File file : files) {
                final String fileName = file.getName();
                if (!Objects.equals(fileName, currentImgName) && !Objects.equals(fileName, nextImgName)) {
                    file.delete();
                }
            }

            // Listed again after the deletions, so only surviving files count as present; a failed
            // download leaves its file absent until a refresh after the next interval.
            final List<String> toDownload = Arrays.asList(imgDir.list());
            final boolean containsCurrent = toDownload.contains(currentImgName);
            final boolean containsNext = toDownload.contains(nextImgName);

            // download needed files:
            if (!containsCurrent) {
                downloadDailyImage(currentUrl);
            }
            if (!containsNext) {
                downloadDailyImage(nextUrl);
            }

            PrefsUtils.putLongDefault("daily_img_last_run", timeNow);
            return true;
        }
        catch (Throwable err) {
            DebugLog.logStackTrace("DailyImgCtrl", err);
        }
        return false;
    }

    static boolean doDailyRefresh() {
        return refreshDailyImages();
    }

    /**
     * Runs doDailyRefresh off the main thread and broadcasts DAILY_IMAGE_UPDATED only when a
     * refresh went through.
     */
    public static class DailyImageUpdateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void... args) {
            return DailyImageController.doDailyRefresh();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.DAILY_IMAGE_UPDATED"));
            }
        }
    }
}
