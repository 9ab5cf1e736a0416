/*
 * Handles link icons from their source to the cache. Images come in as bytes (cacheIcon),
 * drawables (drawableToBitmap) or URIs (loadBitmap), are scaled by scaleBitmap to at most
 * ICON_SIZE, and are named through iconFileName, which saveIcon and getIconCacheFile share. The
 * icon pack runs in two steps that share iconPackMap and iconPackPkg under one lock. First,
 * loadIconPack parses a pack's appfilter.xml into component-to-drawable pairs. Then updateIcons
 * points each app component link, and its app's link when it is the default component, at the
 * pack's drawable or at the app's own icon. IconPackTask runs both steps off the main thread and
 * announces the result.
 */
package app.links;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.App;
import app.core.DebugLog;
import app.util.ImageUtils;
import app.util.StringUtils;
import app.util.SystemUtils;
import ninja.sesame.app.edge.models.Link;

/**
 * Icons of links: resource URIs, the icon cache (ImageUtils' img_cache folder, one PNG per link
 * id), bitmaps loaded from icon URIs, and the selected icon pack (an app whose appfilter.xml maps
 * launcher components to its own drawables), applied to the app links.
 * Callers' other names: saveIconUri/saveIconCache = saveIcon, loadUriBitmap = loadBitmap,
 * makeCommonIcon = drawableUri, imageCacheDir = ImageUtils.getCacheDir, IconPackLoadTask =
 * IconPackTask.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /** The icon pack used when none is chosen (pref selected_icon_pack): none, apps' own icons. */
    public static final String DEFAULT_ICON_PACK = null;

    /** Longest side of a cached icon, in pixels. */
    public static final int ICON_SIZE = 192;

    /** Component (flattened) to drawable name of the loaded icon pack. */
    private static final Map<String, String> iconPackMap = new HashMap<>();
    /**
     * Set only after a pack has been parsed in full, and read together with iconPackMap under that
     * map's lock; null means no pack is loaded.
     */
    private static String iconPackPkg = null;

    /** The URI of one of the app's drawables. */
    public static Uri drawableUri(int resId) {
        return SystemUtils.resourceUri("ninja.sesame.app.edge", resId);
    }

    /** The URI with its scheme in lower case, as the rest of the app compares them. */
    public static Uri normalizeUri(Uri uri) {
        // Only the scheme changes. loadBitmap compares schemes case-sensitively, so a URI with an
        // upper-case scheme would skip its resource branch.
        return uri == null ? null : uri.normalizeScheme();
    }

    /** The cache file of a link's icon (its name is a hash of the link id). */
    public static File getIconCacheFile(Context ctx, String linkId) {
        return new File(ImageUtils.getCacheDir(ctx), iconFileName(linkId));
    }

    private static String iconFileName(String linkId) {
        // The same link id always yields the same name, which is how saveIcon and getIconCacheFile
        // refer to one file.
        return "icon_" + StringUtils.md5Hex(linkId) + ".png";
    }

    /** Saves a link's icon into the icon cache and gives its file URI (null on failure). */
    public static Uri saveIcon(Context ctx, String linkId, Bitmap icon) {
        return ImageUtils.saveBitmap(ctx, iconFileName(linkId), icon);
    }

    /** Saves encoded image bytes as a link's icon; null when there are none or they don't decode. */
    public static Uri cacheIcon(Context ctx, String linkId, byte[] imageData) {
        if (imageData == null || imageData.length == 0) {
            return null;
        }
        // decodeByteArray gives null for bytes that are not an image, and the method then returns
        // null.
        final Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        return bmp == null ? null : saveIcon(ctx, linkId, scaleBitmap(bmp));
    }

    /** The bitmap scaled down so that its longer side is at most ICON_SIZE. */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int longest = Math.max(w, h);
        // Small bitmaps are returned as they are, not scaled.
        if (longest <= ICON_SIZE) {
            return bitmap;
        }
        // Example: 512x256 gives scale 0.375 and 192x96. For 1000x2 the height rounds to 0, and
        // Math.max raises it to 1, because a bitmap of zero size cannot be created.
        final float scale = ICON_SIZE / (float) longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    /** The square of side inner centred in a square of side outer. */
    public static Rect getInnerBounds(float outer, float inner) {
        // Example: outer 192 and inner 144 give offset 24 and Rect(24, 24, 168, 168); outer 10 and
        // inner 7 round the offset 1.5 up to 2.
        final int offset = Math.round((outer - inner) / 2f);
        final int side = Math.round(inner);
        return new Rect(offset, offset, offset + side, offset + side);
    }

    /** Draws any drawable into a bitmap of its size (at least 1x1, ICON_SIZE when it has none). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A bitmap drawable hands back its own bitmap at its original size, without drawing.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, such as plain colours, report -1 and are drawn as an
        // ICON_SIZE square.
        final int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : ICON_SIZE;
        final int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : ICON_SIZE;
        final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        // Bounds must be set before drawing, or the drawable paints into an empty area.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * The image at uri: a resource (android.resource://pkg/id, drawn from the drawable) or a
     * file/content URI (decoded). Null when it can't be read.
     */
    public static Bitmap loadBitmap(Context ctx, Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            // Resource URIs are drawn from the owning package's Resources; any other scheme is
            // opened as a stream.
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
                final Resources res = ctx.getPackageManager().getResourcesForApplication(uri.getAuthority());
                final List<String> path = uri.getPathSegments();
                int resId = 0;
                if (path.size() == 1 && TextUtils.isDigitsOnly(path.get(0))) {
                    resId = Integer.parseInt(path.get(0));
                } else if (path.size() == 2) {
                    resId = res.getIdentifier(path.get(1), path.get(0), uri.getAuthority());
                }
                if (resId == 0) {
                    return null;
                }
                return drawableToBitmap(res.getDrawable(resId, null));
            }
            // openInputStream covers file and content URIs, and decodeStream gives null for data
            // that is not an image.
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                return in == null ? null : BitmapFactory.decodeStream(in);
            }
        } catch (Throwable t) {
            // An unknown package, a missing resource and a failed stream all end here as null.
            DebugLog.logError(TAG, "could not load bitmap %s: %s", uri, t);
            return null;
        }
    }

    /** The image at uri at the size of a notification's large icon. */
    public static Bitmap largeIconBitmap(Context ctx, Uri uri) {
        final Bitmap bmp = loadBitmap(ctx, uri);
        if (bmp == null) {
            return null;
        }
        final Resources res = ctx.getResources();
        final int w = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        final int h = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        // Non-positive dimensions leave the bitmap at its loaded size.
        if (w <= 0 || h <= 0) {
            return bmp;
        }
        // Scaled to exactly w by h, so an image whose shape differs from the large-icon box is
        // stretched.
        return Bitmap.createScaledBitmap(bmp, w, h, true);
    }

    /**
     * Loads the icon pack of package pkg (its res/xml/appfilter.xml, else assets/appfilter.xml);
     * an empty or unknown package clears it, so apps show their own icons.
     */
    public static void loadIconPack(Context ctx, String pkg) {
        // The lock is held for the whole load, so updateIcons never sees a half-filled map.
        synchronized (iconPackMap) {
            // Cleared before anything else, so an empty package, a missing pack or a parse error
            // all leave no pack loaded.
            iconPackMap.clear();
            iconPackPkg = null;
            if (TextUtils.isEmpty(pkg)) {
                return;
            }
            try {
                final Resources res = ctx.getPackageManager().getResourcesForApplication(pkg);
                XmlPullParser parser = null;
                // The res/xml resource is tried first. Without it the asset is parsed instead, and
                // a missing asset throws and is logged below.
                final int xmlId = res.getIdentifier("appfilter", "xml", pkg);
                if (xmlId != 0) {
                    parser = res.getXml(xmlId);
                } else {
                    parser = android.util.Xml.newPullParser();
                    parser.setInput(res.getAssets().open("appfilter.xml"), "UTF-8");
                }
                for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                    if (ev != XmlPullParser.START_TAG || !"item".equals(parser.getName())) {
                        continue;
                    }
                    final String component = parser.getAttributeValue(null, "component");
                    final String drawable = parser.getAttributeValue(null, "drawable");
                    if (component == null || drawable == null) {
                        continue;
                    }
                    // ComponentInfo{pkg/cls}
                    final int open = component.indexOf('{');
                    // Example: ComponentInfo{com.a/.Main} gives com.a/.Main, which
                    // unflattenFromString expands to the key com.a/com.a.Main. Items without both
                    // braces are skipped, and a later item for the same component replaces an
                    // earlier one.
                    final int close = component.lastIndexOf('}');
                    if (open < 0 || close <= open) {
                        continue;
                    }
                    final ComponentName cn = ComponentName.unflattenFromString(component.substring(open + 1, close));
                    if (cn != null) {
                        iconPackMap.put(cn.flattenToString(), drawable);
                    }
                }
                if (parser instanceof XmlResourceParser) {
                    ((XmlResourceParser) parser).close();
                }
                // Reached only after the whole file has been parsed, so any failure leaves
                // iconPackPkg null.
                iconPackPkg = pkg;
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.logError(TAG, "icon pack %s is not installed", pkg);
            } catch (Throwable t) {
                DebugLog.logException(TAG, t);
            }
        }
    }

    /**
     * Sets every app component's icon (and its app's) to the loaded icon pack's drawable for it,
     * or to the app's own icon when the pack has none.
     */
    public static void updateIcons(Context ctx) {
        final PackageManager pm = ctx.getPackageManager();
        // A pack that can no longer be loaded leaves packRes null, and every component then falls
        // back to its app's own icon.
        Resources packRes = null;
        synchronized (iconPackMap) {
            try {
                if (iconPackPkg != null) {
                    packRes = pm.getResourcesForApplication(iconPackPkg);
                }
            } catch (Throwable t) {
                DebugLog.logException(TAG, t);
            }
            final List<Link.AppComponent> components = App.syncManager.gatherAllLinks(Link.Type.APP_COMPONENT);
            for (Link.AppComponent component : components) {
                // Link ids that are not component names are skipped; the rest are flattened the
                // same way as the map's keys, so short and full class names match.
                final ComponentName cn = ComponentName.unflattenFromString(component.getId());
                if (cn == null) {
                    continue;
                }
                Uri icon = null;
                final String drawable = iconPackMap.get(cn.flattenToString());
                // Both the pack's resources and a drawable name are needed. A name the pack does
                // not contain gives id 0 and also falls back.
                if (packRes != null && drawable != null) {
                    final int id = packRes.getIdentifier(drawable, "drawable", iconPackPkg);
                    if (id != 0) {
                        icon = SystemUtils.resourceUri(iconPackPkg, id);
                    }
                }
                if (icon == null) {
                    icon = SystemUtils.getIconUri(pm, cn);
                }
                // With no icon from either source, the link keeps its current iconUri.
                if (icon == null) {
                    continue;
                }
                component.iconUri = icon;
                final Link parent = component.parentId == null ? null : App.syncManager.get(component.parentId);
                // The app's link takes the icon only from its default component, so the app's
                // other components do not change it.
                if (parent instanceof Link.AppMeta && component.getId().equals(((Link.AppMeta) parent).defaultComponent)) {
                    parent.iconUri = icon;
                }
            }
        }
    }

    /** Loads an icon pack and applies it to the app links off the main thread, then saves. */
    public static class IconPackTask extends AsyncTask<String, Void, Boolean> {
        private final Context context;
        private final String pkg;

        public IconPackTask(Context context, String pkg) {
            // The application context is kept, so the task holds no reference to the calling
            // activity.
            this.context = context.getApplicationContext();
            this.pkg = pkg;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                loadIconPack(context, pkg);
                updateIcons(context);
                return true;
            } catch (Throwable t) {
                DebugLog.logException(TAG, t);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // onPostExecute runs on the main thread. The two broadcasts, each tagged with this
            // task's name, go out only after a run that did not throw: first the link-data-updated
            // action, then the store action.
            if (ok != null && ok) {
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.LINK_DATA_UPDATED").putExtra("ninja.sesame.app.extra.DATA", "BitmapUtils.IconPackTask"));
                App.broadcastManager.sendBroadcast(new Intent("ninja.sesame.app.action.STORE_PERSISTENT_DATA").putExtra("ninja.sesame.app.extra.DATA", "BitmapUtils.IconPackTask"));
            }
        }
    }
}
