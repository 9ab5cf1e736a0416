package app.shortcut;

import android.content.ComponentName;
import android.net.Uri;
import android.text.TextUtils;

public class AppShortcut {

   // region Constructor

   /**
    * Construct.
    */
   public AppShortcut() {}

   // endregion

   // region Public methods

   /**
    * Get display label.
    *
    * @return
    *        Return long label if available, otherwise short label.
    */
   public String getDisplayLabel() {
      // A null or empty long label falls back to the short label, which may itself be null.
      return TextUtils.isEmpty(longLabel) ? shortLabel : longLabel;
   }

   public String buildDeepLink(){
      Uri.Builder builder = new Uri.Builder();
      Uri uri = builder
            .scheme("deeplink")
            .authority(component.getPackageName())
            .appendEncodedPath("appShortcut")
            .appendEncodedPath(shortcutId)
            .encodedFragment(component.flattenToShortString())
            .build();
      return uri.toString();
   }

   // endregion

   // region Public data

   /**
    * Shortcut ID.
    */
   public String shortcutId;

   /**
    * Short display label.
    */
   public String shortLabel;

   /**
    * Long display label.
    */
   public String longLabel;

   /**
    * Component to launch shortcut.
    */
   public ComponentName component;

   /**
    * Shortcut description.
    */
   public String description;

   /**
    * Shortcut category names.
    */
   public String[] categories;

   /**
    * Shortcut rank.
    */
   public int rank = -1;

   /**
    * Is shortcut enabled?
    */
   public boolean enabled = false;

   /**
    * Is shortcut pinned/favorited?
    */
   public boolean pinned = false;

   /**
    * Last use time.
    */
   public long lastUsed = -1;

   /**
    * Icon URI.
    */
   public Uri iconUri;

   // endregion
}
