// Stands in for androidx.viewbinding.ViewBinding (androidx.viewbinding is not served here).
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class that holds the views of one layout, its root first. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
