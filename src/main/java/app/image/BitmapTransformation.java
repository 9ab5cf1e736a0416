package app.image;

import android.graphics.Bitmap;

/**
 * A transformation of a {@link Bitmap}.
 */
public interface BitmapTransformation {

    /**
     * Transforms a {@link Bitmap} to an output bitmap.
     *
     * @param bitmap  Input bitmap.
     * @return        Output bitmap transformed from the input.
     */
    Bitmap transform(final Bitmap bitmap);

    /**
     * Returns a key identifying the transformation.
     * @return  Key string.
     */
    String key();

}
