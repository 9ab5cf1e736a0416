/*
 * Swaps in a static bitmap slot for WallpaperManager under Robolectric. setBitmap fills the slot,
 * and both drawable getters wrap it anew, so every manager instance sees the same wallpaper.
 */
package ninja.sesame.app.edge.settings;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's wallpaper service, the host's part: holds the wallpaper bitmap that a test sets.
 * Robolectric's own shadow needs a class (API 36) that this android-all lacks.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
    /**
     * Static, so it outlives a single test: a later test sees the last bitmap set unless it sets
     * another.
     */
    private static Bitmap wallpaper;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        wallpaper = bitmap;
    }

    @Implementation
    protected Drawable peekDrawable() {
        // Null until a test sets a bitmap, so code reading the wallpaper then gets no drawable.
        return wallpaper == null ? null : new BitmapDrawable(null, wallpaper);
    }

    @Implementation
    protected Drawable getDrawable() {
        return peekDrawable();
    }

    @Implementation
    protected void forgetLoadedWallpaper() {
    }
}
