/*
 * A Parcelable describing one launcher action. All of its fields are public and the full
 * constructor sets them together. The Parcel constructor and writeToParcel mirror each other field
 * by field, and CREATOR rebuilds the action in the receiving process, where it sits inside
 * SesameShortcut's action array.
 */
package ninja.sesame.lib.bridge.v1;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One thing a launcher can do with a {@link SesameShortcut}: open it, or a contact's sms, call or
 * email. The intent relays through the app, which records the use of the shortcut.
 */
public class ShortcutAction implements Parcelable {
    /** Id of the shortcut this action belongs to. */
    public String shortcutId;
    /** Position of the action in its shortcut's action list. */
    public int index;
    /** "open", "sms", "call", "email" or "save". */
    public String category;
    public int flags;
    /** Text that describes the action, or null for the shortcut's own label. */
    public String label;
    public Uri iconUri;
    public Intent intent;
    /** Whether the shortcut came from a search, so that opening it counts as a searched use. */
    public boolean isSearch;

    public ShortcutAction(String shortcutId, int index, String category, int flags, String label,
                          Uri iconUri, Intent intent, boolean isSearch) {
        this.shortcutId = shortcutId;
        this.index = index;
        this.category = category;
        this.flags = flags;
        this.label = label;
        this.iconUri = iconUri;
        this.intent = intent;
        this.isSearch = isSearch;
    }

    /**
     * The read order must match the write order: shortcutId, index, category, flags, label, icon,
     * intent, isSearch.
     */
    protected ShortcutAction(Parcel in) {
        shortcutId = in.readString();
        index = in.readInt();
        category = in.readString();
        flags = in.readInt();
        label = in.readString();
        iconUri = in.readParcelable(Uri.class.getClassLoader());
        // The Intent is itself Parcelable and is read with its own class loader. A null Intent
        // comes back as null.
        intent = in.readParcelable(Intent.class.getClassLoader());
        // The boolean travels as an int, 1 for true and 0 for false, to match the writeInt below.
        isSearch = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(shortcutId);
        out.writeInt(index);
        out.writeString(category);
        // this.flags is needed because the parameter named flags, which holds the parcelling
        // flags, hides the field.
        out.writeInt(this.flags);
        out.writeString(label);
        out.writeParcelable(iconUri, flags);
        out.writeParcelable(intent, flags);
        // Written as 1 or 0 so that the constructor's != 0 test restores it.
        out.writeInt(isSearch ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShortcutAction> CREATOR = new Creator<ShortcutAction>() {
        @Override
        public ShortcutAction createFromParcel(Parcel in) {
            return new ShortcutAction(in);
        }

        @Override
        public ShortcutAction[] newArray(int size) {
            return new ShortcutAction[size];
        }
    };
}
