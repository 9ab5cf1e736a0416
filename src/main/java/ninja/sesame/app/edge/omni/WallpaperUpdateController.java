/*
 * Turns the current wallpaper into a small blurred background image and a six-colour palette.
 * loadWallpaperBitmap gets the wallpaper as a bitmap, and updateBackground scales a copy down,
 * blurs it in place, saves it to the image cache and stores the palette JSON in the preferences.
 * blur runs three pairs of horizontal and vertical running-sum passes between two int buffers.
 * WallpaperUpdateTask does the whole update off the main thread and broadcasts ACTION_UPDATED only
 * when a background was saved.
 */
package ninja.sesame.app.edge.omni;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import org.json.JSONObject;

import app.core.App;
import app.core.DebugLog;
import app.edge.lookfeel.LookFeelUtils;
import app.util.ImageUtils;
import app.util.PrefsUtils;

/**
 * Keeps the search background in step with the wallpaper: a scaled-down, blurred copy saved as
 * "blurredWallpaper.png" in the image cache, and the wallpaper's palette saved under
 * "omni_wallpaper_palette" for the colour swatches. Blur radius and size multiplier come from
 * LookFeelUtils.
 */
public class WallpaperUpdateController {
    private static final String TAG = "WallpaperUpdateCtrl";

    /** Name of the blurred copy in the image cache, read by the look-and-feel screens. */
    public static final String BLURRED_WALLPAPER = "blurredWallpaper.png";

    /** The local broadcast sent once a new background is saved. */
    public static final String ACTION_UPDATED = "ninja.sesame.app.action.UPDATED_WALLPAPER_BACKGROUND";

    /** The longest side of the wallpaper copy that gets blurred, before the multiplier. */
    private static final int BASE_SIZE = 512;

    /**
     * Draws the current wallpaper into a bitmap, or returns null when there is none or it can't
     * be read.
     */
    public static Bitmap loadWallpaperBitmap(Context context) {
        // Any failure while reading or drawing the wallpaper gives null, which updateBackground
        // treats as no wallpaper.
        try {
            Drawable d = ImageUtils.getWallpaperDrawable(context);
            if (d == null) {
                return null;
            }
            // A BitmapDrawable's own bitmap is returned as it is. The caller changes only a scaled
            // copy.
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                return ((BitmapDrawable) d).getBitmap();
            }
            // A drawable with no intrinsic size, such as a plain colour, is drawn at 512 by 512.
            int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : BASE_SIZE;
            int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : BASE_SIZE;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            d.setBounds(0, 0, w, h);
            d.draw(canvas);
            return bmp;
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
            return null;
        }
    }

    /**
     * Makes the blurred background and the palette from the wallpaper. The multiplier divides
     * the working size (1x to 8x smaller), so a larger one gives a softer, cheaper blur; the
     * radius is the blur radius in pixels of that working copy. Returns false when there is no
     * wallpaper.
     */
    public static boolean updateBackground(Context context) {
        Bitmap wallpaper = loadWallpaperBitmap(context);
        if (wallpaper == null) {
            return false;
        }

        // The multiplier is at least 1, so the division below never divides by zero.
        final int multiplier = Math.max(1, LookFeelUtils.getBlurMultiplier(context));
        final float radius = LookFeelUtils.getBlurRadius(context);
        // For example, a 1080x1920 wallpaper with multiplier 2 gives 512 / 2 / 1920 ≈ 0.1333, so
        // the copy is 144x256. The min keeps small wallpapers from being enlarged.
        final float scale = Math.min(1f, (float) BASE_SIZE / multiplier
                / Math.max(wallpaper.getWidth(), wallpaper.getHeight()));
        final int w = Math.max(1, Math.round(wallpaper.getWidth() * scale));
        final int h = Math.max(1, Math.round(wallpaper.getHeight() * scale));

        // The copy is a mutable ARGB_8888 bitmap, so blur can write its pixels back without
        // touching the wallpaper bitmap.
        Bitmap blurred = Bitmap.createScaledBitmap(wallpaper, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        // The radius is rounded, so 0.4 gives 0 and no blur.
        blur(blurred, Math.round(radius));
        ImageUtils.saveBitmap(context, BLURRED_WALLPAPER, blurred);

        // The palette comes from the blurred copy, not the full wallpaper.
        PrefsUtils.putString2(context, "omni_wallpaper_palette", buildPalette(blurred).toString());
        return true;
    }

    /**
     * Box-blurs the bitmap in place, three passes each way, which is close to a Gaussian blur of
     * the same radius. A radius below 1 leaves it as it is.
     */
    static void blur(Bitmap bmp, int radius) {
        if (radius < 1) {
            return;
        }
        final int w = bmp.getWidth();
        final int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        // Each pass blurs rows from pixels into tmp, then columns from tmp back into pixels, so
        // the result always ends up in pixels.
        int[] tmp = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, w, h, radius, true);
            boxBlur(tmp, pixels, w, h, radius, false);
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** One pass of a running-sum box blur along rows (horizontal) or columns. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        final int lines = horizontal ? h : w;
        final int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            // The sums are longs, and each channel is summed separately.
            long a = 0, red = 0, g = 0, b = 0;
            // the window starts over [-r, r], with the edge pixel repeated
            for (int i = -r; i <= r; i++) {
                int c = src[index(line, clamp(i, len), w, horizontal)];
                // Alpha is read with an unsigned shift, so opaque colours don't come out negative.
                a += c >>> 24; red += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
            }
            // The divisor stays 2r+1 at the edges, because clamping repeats the edge pixel rather
            // than shrinking the window.
            final int n = 2 * r + 1;
            for (int i = 0; i < len; i++) {
                // Each step writes the truncated average, then slides the window by removing pixel
                // i-r and adding pixel i+r+1, both clamped to the line.
                dst[index(line, i, w, horizontal)] = (int) (a / n) << 24 | (int) (red / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                int out = src[index(line, clamp(i - r, len), w, horizontal)];
                int in = src[index(line, clamp(i + r + 1, len), w, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                b += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // Rows use row-major offsets. Columns step by w through the same array.
        return horizontal ? line * w + i : i * w + line;
    }

    /**
     * Sorts the pixels into six groups by saturation (vibrant or muted) and brightness (dark,
     * normal, light) and keeps each group's average colour; a group with no pixels stays 0.
     */
    static JSONObject buildPalette(Bitmap bmp) {
        final String[] names = {"vibrant", "vibrantDark", "vibrantLight", "muted", "mutedDark", "mutedLight"};
        long[][] sums = new long[6][4];
        final int w = bmp.getWidth();
        final int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] hsv = new float[3];
        for (int c : pixels) {
            Color.colorToHSV(c, hsv);
            // The group is the saturation base (0 vibrant, 3 muted) plus the brightness offset (1
            // dark, 2 light). For example, s 0.5 and v 0.3 give 1, vibrantDark, while s 0.2 and v
            // 0.9 give 5, mutedLight.
            int group = (hsv[1] >= 0.35f ? 0 : 3) + (hsv[2] < 0.45f ? 1 : (hsv[2] > 0.8f ? 2 : 0));
            sums[group][0]++;
            sums[group][1] += Color.red(c);
            sums[group][2] += Color.green(c);
            sums[group][3] += Color.blue(c);
        }
        JSONObject palette = new JSONObject();
        try {
            for (int i = 0; i < 6; i++) {
                long n = sums[i][0];
                // A group with no pixels is stored as 0 rather than an average.
                palette.put(names[i], n == 0 ? 0 : Color.rgb((int) (sums[i][1] / n), (int) (sums[i][2] / n), (int) (sums[i][3] / n)));
            }
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
        }
        return palette;
    }

    /**
     * Rebuilds the background off the main thread and then tells the open screens through the
     * local broadcast manager.
     */
    public static class WallpaperUpdateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // This uses the application context, so the task needs no caller context.
                return updateBackground(App.context);
            } catch (Throwable t) {
                DebugLog.logStackTrace(TAG, t);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // The broadcast is sent on the main thread, and only when a new background was
            // actually saved.
            if (updated) {
                App.broadcastManager.sendBroadcast(new Intent(ACTION_UPDATED));
            }
        }
    }
}
