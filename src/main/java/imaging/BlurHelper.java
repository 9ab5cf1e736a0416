/*
 * Draws a bitmap as a rounded rectangle into a new transparent bitmap. This happens both when it
 * is called directly and when Picasso applies it as a transformation, and each fraction gets its
 * own cache key.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Softens the edges of an icon: rounds its corners with a radius that is a fraction of its
 * shorter side, so 0.5 gives a circle and 1/6 gently rounded corners. Used directly through
 * {@link #blur(Bitmap)} or as a Picasso transformation.
 */
public class BlurHelper implements Transformation {
    private final float radiusFraction;

    public BlurHelper(float radiusFraction) {
        this.radiusFraction = radiusFraction;
    }

    /** Returns a new bitmap with rounded corners; the source is left as it is. */
    public Bitmap blur(Bitmap source) {
        if (source == null) {
            return null;
        }
        final int w = source.getWidth();
        final int h = source.getHeight();
        // For example, 120x80 with 0.5 gives radius 40, so the short sides become half circles;
        // with 1/6 the radius is about 13.
        final float radius = Math.min(w, h) * radiusFraction;

        // ARGB_8888 starts fully transparent, so the cut-off corners stay clear.
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        return output;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = blur(source);
        // For a non-null source, blur always returns a new bitmap, so the source is recycled as
        // Picasso expects of a transformation. A null source comes back as null with nothing
        // recycled.
        if (output != source) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        // The fraction is part of the key, so Picasso caches each radius separately.
        return "BlurHelper(" + radiusFraction + ")";
    }
}
