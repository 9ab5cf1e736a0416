/*
 * Binds the settings_frag_about layout to typed fields. inflate builds the view tree and passes it
 * to bind. bind looks up the app name text, the toolbar and the privacy policy item, and returns a
 * binding holding all three. If any one is absent, it throws with the name of the first id it
 * could not find. The root stays private and is reached through getRoot, while children are
 * reached through the public fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.settings.SettingsItemView;

public final class AboutFragmentBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView appNameText;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final SettingsItemView txtPrivacyPolicy;

    private AboutFragmentBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView appNameText,
            @NonNull Toolbar toolbar,
            @NonNull SettingsItemView txtPrivacyPolicy) {
        this.rootView = rootView;
        this.appNameText = appNameText;
        this.toolbar = toolbar;
        this.txtPrivacyPolicy = txtPrivacyPolicy;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AboutFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater gets the parent only for layout parameters and does not attach the root
        // here. Attaching happens once, below, so attachToParent true with a null parent fails at
        // addView.
        View root = inflater.inflate(R.layout.settings_frag_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AboutFragmentBinding bind(@NonNull View rootView) {
        // Each id is recorded before its lookup so a missing view can be reported by name.
        int id;
        // Lookups run in a fixed order and stop at the first miss. For example, if the toolbar is
        // absent, id still holds R.id.settings_toolbar when the break leaves the block.
        missingId: {
            id = R.id.settings_about_txtAppName;
            TextView appNameText = ViewBindings.findChildViewById(rootView, id);
            if (appNameText == null) {
                break missingId;
            }

            id = R.id.settings_toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.txtPrivacyPolicy;
            SettingsItemView txtPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
            if (txtPrivacyPolicy == null) {
                break missingId;
            }

            // Reached only when all three lookups succeeded; the cast requires the layout's root
            // to be a LinearLayout.
            return new AboutFragmentBinding((LinearLayout) rootView, appNameText, toolbar, txtPrivacyPolicy);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
