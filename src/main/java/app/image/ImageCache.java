package app.image;

import android.graphics.Bitmap;

/**
 * Represents an in-memory bitmap cache.
 */
public interface ImageCache {

    /**
     * Max allowed size for the cache.
     * @return Maximum size.
     */
    int maxSize();

    /**
     * Current size used by the cache.
     * @return Current size.
     */
    int size();

    /**
     * Put a mapping {@code String} key to {@link Bitmap} in the cache.
     * @param key     Key for bitmap.
     * @param bitmap  Bitmap to store.
     */
    void put(final String key, final Bitmap bitmap);

    /**
     * Retrieves a {@link Bitmap} from the cache by key.
     * @param key The key to look up.
     * @return The bitmap.
     */
    Bitmap get(final String key);

}
