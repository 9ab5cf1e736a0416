/*
 * Builds launchable links for files on the device. A shared root meta entry groups them, and each
 * file gets a deep link whose icon depends on its MIME type. Images and videos get thumbnails that
 * are cached as icon files keyed by the link id and served through a FileProvider URI. The other
 * types get bundled drawables. Each link opens its file with an ACTION_VIEW intent that is stored
 * as an intent-scheme string.
 */
package app.links;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;

import app.core.App;
import app.core.DebugLog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.models.Link;

/** Builds {@link Link}s for files on the device. */
public final class DeviceFileLinks {

  /**
   * buildDeepLink is an instance method, so callers reach it through this singleton, while
   * buildDeviceFilesMeta is static.
   */
  public static final DeviceFileLinks INSTANCE = new DeviceFileLinks();

  private DeviceFileLinks() {}

  /** @return Root {@link Link.AppMeta} that all file {@link Link}s on the device belong to. */
  public static Link.AppMeta buildDeviceFilesMeta() {
    // This id must equal the parentId that buildDeepLink sets, or file links would not group under
    // this entry.
    Link.AppMeta app = new Link.AppMeta("sesame://device-files/");
    app.displayLabel = App.context.getString(R.string.settings_linksConfigFiles_label);
    app.iconUri = BitmapUtils.drawableUri(R.drawable.ic_storage);
    app.intentUri = null;
    return app;
  }

  // Thumbnails for images and videos are cached as icon files and regenerated only when the
  // source is newer than the cached icon.

  private Uri createImageThumbnail(Uri uri, String linkId, String label, long lastModified) {
    try {
      File iconFile = BitmapUtils.getIconCacheFile(App.context, linkId);
      // The cached icon is reused when it is at least as new as the source, so lastModified must
      // be in the same milliseconds unit as File.lastModified.
      if (iconFile.exists() && (lastModified <= iconFile.lastModified())) {
        return FileProvider.getUriForFile(App.context, "ninja.sesame.app.provider.files", iconFile);
      }

      ContentResolver resolver = App.context.getContentResolver();
      Bitmap bitmap;
      // From API 29 the resolver does the sizing itself; older releases decode the image manually
      // in two passes.
      if (Build.VERSION.SDK_INT >= 29) {
        bitmap = resolver.loadThumbnail(uri, new Size(192, 192), null);

      } else {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first pass reads only the dimensions, without allocating pixels. The stream is then
        // reopened because the pass consumes it.
        opts.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
          BitmapFactory.decodeStream(in, null, opts);
        }

        if (opts.outWidth >= 192 || opts.outHeight >= 192) {
          // Smallest power-of-two sample size that brings the larger side down to 192px.
          int scale = 1;
          // For example, 1000x600 gives 1000/192 ≈ 5.21, and scale doubles 1→2→4→8, decoding at
          // 125x75; a 192x100 image gives 1.0 and keeps scale 1.
          float minWh = Math.max(opts.outWidth, opts.outHeight) / 192f;
          while (scale < minWh) {
            scale *= 2;
          }
          opts.inJustDecodeBounds = false;
          opts.inSampleSize = scale;
          try (InputStream in = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
          }

        // If considerably small, use original Uri as the icon instead.
        } else {
          // Both sides are under 192px, so the source is shown directly and no cache file is
          // written.
          return uri;
        }
      }

      // A null bitmap from a failed decode falls through to the generic image icon.
      if (bitmap != null) {
        final Bitmap scaled = BitmapUtils.scaleBitmap(bitmap);
        BitmapUtils.saveIcon(App.context, linkId, scaled);
        // The cache file is fetched again after saving, and the scaled copy can be recycled once
        // it is on disk.
        iconFile = BitmapUtils.getIconCacheFile(App.context, linkId);
        scaled.recycle();
        return FileProvider.getUriForFile(App.context, "ninja.sesame.app.provider.files", iconFile);
      }
    } catch (Throwable error) {
      DebugLog.logError("LinkGen", "Failed to create thumbnail for image at " + uri + " called '" + label + "'");
      DebugLog.logStackTrace("LinkGen", error);
    }
    return BitmapUtils.drawableUri(R.drawable.ic_image);
  }

  private Uri createVideoThumbnail(Uri uri, String linkId, String label, long lastModified) {
    try {
      File iconFile = BitmapUtils.getIconCacheFile(App.context, linkId);
      if (iconFile.exists() && (lastModified <= iconFile.lastModified())) {
        return FileProvider.getUriForFile(App.context, "ninja.sesame.app.provider.files", iconFile);
      }

      ContentResolver resolver = App.context.getContentResolver();
      Bitmap bitmap;
      if (Build.VERSION.SDK_INT >= 29) {
        bitmap = resolver.loadThumbnail(uri, new Size(192, 192), null);
      } else {
        // Before API 29 the micro thumbnail is looked up by the numeric id at the end of the URI;
        // a non-numeric id throws and is caught below.
        bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, ContentUris.parseId(uri), MediaStore.Video.Thumbnails.MICRO_KIND, null);
      }

      if (bitmap != null) {
        final Bitmap scaled = BitmapUtils.scaleBitmap(bitmap);
        BitmapUtils.saveIcon(App.context, linkId, scaled);
        scaled.recycle();
        iconFile = BitmapUtils.getIconCacheFile(App.context, linkId);
        return FileProvider.getUriForFile(App.context, "ninja.sesame.app.provider.files", iconFile);
      }
    } catch (Throwable error) {
      DebugLog.logError("LinkGen", "Failed to create thumbnail for video at " + uri + " called '" + label + "'");
      DebugLog.logStackTrace("LinkGen", error);
    }
    return BitmapUtils.drawableUri(R.drawable.ic_movie);
  }

  /**
   * @return Creates a {@link Link.DeepLink} for the file content located at the
   * {@code contentUri}. The id of this {@link Link.DeepLink} will be the content {@code Uri}.
   */
  public Link.DeepLink buildDeepLink(
    Uri contentUri,
    String displayName,
    String mimeType,
    long lastModified
  ) {
    final String linkId = contentUri.toString();

    final Uri icon;
    // A null MIME type gets the generic file icon and is still passed to setDataAndType.
    if (mimeType == null) {
      icon = BitmapUtils.drawableUri(R.drawable.ic_insert_drive_file);

    } else if (Intrinsics.areEqual(mimeType, "resource/folder")) {
      icon = BitmapUtils.drawableUri(R.drawable.ic_folder);

    } else if (StringsKt.startsWith(mimeType, "image/", false)) {
      icon = createImageThumbnail(contentUri, linkId, displayName, lastModified);

    } else if (
      StringsKt.startsWith(mimeType, "audio/", false)
      || Intrinsics.areEqual(mimeType, "application/x-flac")
    ) {
      icon = BitmapUtils.drawableUri(R.drawable.ic_music_note);

    } else if (
      StringsKt.startsWith(mimeType, "video/", false)
      || Intrinsics.areEqual(mimeType, "application/ogg")
    ) {
      icon = createVideoThumbnail(contentUri, linkId, displayName, lastModified);
    } else {
      icon = BitmapUtils.drawableUri(R.drawable.ic_insert_drive_file);
    }

    // The read grant lets the receiving app open the content URI.
    final String intentUri = new Intent(Intent.ACTION_VIEW)
      .setDataAndType(contentUri, mimeType)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      .toUri(Intent.URI_INTENT_SCHEME)
      ;

    // Using the URI string as the id means the same file always maps to the same link and the same
    // cached icon.
    final Link.StaticIntentDeepLink link = new Link.StaticIntentDeepLink(linkId);
    link.parentId = "sesame://device-files/";

    link.displayLabel = displayName;
    link.iconUri = icon;
    link.intentUri = intentUri;
    // The display name is the only search term.
    link.searchLabels = new String[] { displayName };
    return link;
  }

}
