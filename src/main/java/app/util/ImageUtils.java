package app.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import app.core.DebugLog;
import org.apache.commons.io.IOUtils;

/**
 * Utility class for loading, processing and saving images.
 */
public class ImageUtils {
  /**
   * Returns a cached image Uri if the cached file exists. Otherwise returns null.
   * @param context Context
   * @param name Name of image
   * @return Uri
   */
  public static Uri getCachedImageUri(Context context, String name) {
    // The name resolves under img_cache, which getCacheDir creates on demand.
    File f = new File(getCacheDir(context), name);
    if (f.exists()) {
      return Uri.fromFile(f);
    }
    return null;
  }

  /**
   * @return {@link File} object pointing to the img_cache folder in the app's files directory
   */
  public static File getCacheDir(Context context) {
    File cacheDir = new File(context.getFilesDir(), "img_cache");
    // The result is not checked. mkdirs returns false when the folder already exists, which is the
    // usual case.
    cacheDir.mkdirs();
    return cacheDir;
  }

  /**
   * @return a Drawable of the system wallpaper
   */
  public static Drawable getWallpaperDrawable(Context context) {
    try {
      WallpaperManager manager = WallpaperManager.getInstance(context);
      // Tries peekDrawable, then forgets the loaded copy and peeks again, then falls back to
      // getDrawable. The result can still be null.
      Drawable d = manager.peekDrawable();
      if (d == null) {
        // drop the loaded wallpaper and peek again
        manager.forgetLoadedWallpaper();
        d = manager.peekDrawable();
      }
      if (d == null) {
        d = manager.getDrawable();
      }
      return d;
    }
    catch (SecurityException e) {
      // no permission to read the wallpaper
    }
    catch (Throwable e) {
      DebugLog.logException("ImgUtils", e);
    }
    // Every failure gives null, so callers must handle a missing wallpaper.
    return null;
  }

  /**
   * Load a cached bitmap. May return null if the referenced file does not exist or there was an error reading it.
   *
   * @param context Context
   * @param name Name of file in cache
   * @return Loaded bitmap
   */
  public static Bitmap loadCachedBitmap(Context context, String name) {
    FileInputStream fs = null;
    try {
      File f = new File(getCacheDir(context), name);
      if (f.exists()) {
        fs = new FileInputStream(f);
        // decodeStream gives null for undecodable data. The stream is closed in finally on every
        // path.
        return BitmapFactory.decodeStream(fs);
      }
    }
    catch (Throwable e) {
      DebugLog.logException("ImgUtils", e);
    }
    finally {
      IOUtils.closeQuietly(fs);
    }
    return null;
  }

  /**
   * Save a bitmap to the img_cache folder
   *
   * @param context Context
   * @param name Name of saved file under the img_cache folder
   * @param bmp Image to save.
   * @return saved image Uri
   */
  public static Uri saveBitmap(Context context, String name, Bitmap bmp) {
    if (bmp == null) {
      return null;
    }

    FileOutputStream fs = null;
    try {
      File f = new File(getCacheDir(context), name);
      fs = new FileOutputStream(f);
      // PNG is lossless, so the quality value 100 has no effect. An existing file of the same name
      // is overwritten.
      bmp.compress(Bitmap.CompressFormat.PNG, 100, fs);
      return Uri.fromFile(f);
    }
    catch (Throwable e) {
      DebugLog.logException("ImgUtils", e);
    }
    finally {
      IOUtils.closeQuietly(fs);
    }
    return null;
  }

  /**
   * Resizes and blurs an input bitmap. A Gaussian blur effect is applied from Android RenderScript libraries.
   *
   * @param context Context
   * @param sourceBmp Bitmap
   * @param scale Scale factor
   * @param blurRadius Blur radius
   * @return Processed bitmap
   */
  public static Bitmap scaleAndBlur(Context context, Bitmap sourceBmp, float scale, float blurRadius) {
    // Sizes are rounded; for example, 1080x1920 at scale 0.25 gives 270x480. A scale that rounds a
    // side to 0 makes createScaledBitmap throw.
    Bitmap scaledSrc = Bitmap.createScaledBitmap(sourceBmp,
        Math.round(sourceBmp.getWidth() * scale), Math.round(sourceBmp.getHeight() * scale), false);
    Bitmap outputBitmap = Bitmap.createBitmap(scaledSrc);

    // A zero radius skips RenderScript entirely and returns the scaled copy.
    if (blurRadius == 0) {
      return outputBitmap;
    }

    RenderScript rs = RenderScript.create(context);
    // U8_4 is four 8-bit channels per pixel, matching ARGB_8888 bitmaps.
    ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
    Allocation src = Allocation.createFromBitmap(rs, scaledSrc);
    Allocation dst = Allocation.createFromBitmap(rs, outputBitmap);

    // ScriptIntrinsicBlur accepts radii above 0 and up to 25; other values throw.
    script.setRadius(blurRadius);
    script.setInput(src);
    script.forEach(dst);

    // forEach writes into the allocation, so the pixels must be copied back into the bitmap.
    dst.copyTo(outputBitmap);

    // Releases the script and allocations once the result is in outputBitmap.
    script.destroy();
    src.destroy();
    dst.destroy();
    rs.destroy();

    return outputBitmap;
  }
}
