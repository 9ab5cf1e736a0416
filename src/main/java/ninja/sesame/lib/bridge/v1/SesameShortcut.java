/*
 * A Parcelable value object that carries one shortcut across processes. writeToParcel and the
 * Parcel constructor move the same eight fields in the same order, and CREATOR rebuilds instances
 * on the receiving side. The actions travel as a typed array of ShortcutAction.
 */
package ninja.sesame.lib.bridge.v1;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A link as the launcher API hands it to a launcher: its id, kind, owning app, labels, icon and
 * the actions that open it.
 */
public class SesameShortcut implements Parcelable {
    public String id;
    /** "appComponent", "deepLink", "tempDeepLink", "contact", "quickSearch" or "suggestion". */
    public String type;
    public String packageName;
    /** Flattened component of the activity the shortcut belongs to, or null. */
    public String componentName;
    public String plainLabel;
    /** The label with the matched parts of a search query in bold. */
    public String htmlLabel;
    public Uri iconUri;
    public ShortcutAction[] actions;

    public SesameShortcut() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must be added
     * at the same position in both places, or every later field is read wrongly.
     */
    protected SesameShortcut(Parcel in) {
        id = in.readString();
        type = in.readString();
        packageName = in.readString();
        componentName = in.readString();
        plainLabel = in.readString();
        htmlLabel = in.readString();
        // The Uri class loader is passed so that the nested Parcelable can be recreated.
        iconUri = in.readParcelable(Uri.class.getClassLoader());
        // createTypedArray rebuilds each entry with ShortcutAction.CREATOR. A null array that was
        // written comes back as null.
        actions = in.createTypedArray(ShortcutAction.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(type);
        out.writeString(packageName);
        out.writeString(componentName);
        out.writeString(plainLabel);
        out.writeString(htmlLabel);
        out.writeParcelable(iconUri, flags);
        out.writeTypedArray(actions, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SesameShortcut> CREATOR = new Creator<SesameShortcut>() {
        @Override
        public SesameShortcut createFromParcel(Parcel in) {
            return new SesameShortcut(in);
        }

        @Override
        public SesameShortcut[] newArray(int size) {
            return new SesameShortcut[size];
        }
    };
}
