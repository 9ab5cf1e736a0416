/*
 * Binds the settings_frag_contact_actions layout, exposing its RecyclerView and toolbar as fields
 * alongside the LinearLayout root. inflate builds the tree and hands it to bind. bind finds the
 * recycler first and the toolbar second, returns a binding only when both exist, and otherwise
 * throws with the name of the missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import ninja.sesame.app.edge.R;

public final class ContactActionsFragmentBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView recyclerContacts;

    @NonNull
    public final Toolbar toolbar;

    private ContactActionsFragmentBinding(
            @NonNull LinearLayout rootView,
            @NonNull RecyclerView recyclerContacts,
            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.recyclerContacts = recyclerContacts;
        this.toolbar = toolbar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ContactActionsFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.settings_frag_contact_actions, parent, false);
        // A non-null parent is required whenever attachToParent is true. The root is added after
        // inflation because the inflater call itself does not attach.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ContactActionsFragmentBinding bind(@NonNull View rootView) {
        // Each id is recorded before its lookup so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.settings_cmpRecycler;
            RecyclerView recyclerContacts = ViewBindings.findChildViewById(rootView, id);
            if (recyclerContacts == null) {
                break missingId;
            }

            id = R.id.settings_toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Only reached with both views found; rootView must be a LinearLayout or the cast
            // throws ClassCastException.
            return new ContactActionsFragmentBinding((LinearLayout) rootView, recyclerContacts,
                    toolbar);
        }
        // id still holds the last id tried, so a missing recycler is reported as
        // settings_cmpRecycler and the toolbar is never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
