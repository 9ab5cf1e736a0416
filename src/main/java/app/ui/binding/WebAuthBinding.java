/*
 * Binds the activity_web_auth layout, a FrameLayout holding a WebView and a loading progress bar,
 * to public fields. inflate builds the tree, adds it to a parent only when asked, and calls bind.
 * bind finds the WebView first and the progress bar second, throwing with the missing view's
 * resource name if either is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBindings;

import ninja.sesame.app.edge.R;

public final class WebAuthBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final WebView webAuth;

    @NonNull
    public final ContentLoadingProgressBar webProgress;

    private WebAuthBinding(
            @NonNull FrameLayout rootView,
            @NonNull WebView webAuth,
            @NonNull ContentLoadingProgressBar webProgress) {
        this.rootView = rootView;
        this.webAuth = webAuth;
        this.webProgress = webProgress;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WebAuthBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the root is neither attached nor given layout parameters from one.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WebAuthBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching is left to the addView below, so attachToParent true with a null parent fails
        // there.
        View root = inflater.inflate(R.layout.activity_web_auth, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WebAuthBinding bind(@NonNull View rootView) {
        // Each id is recorded before its lookup so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.webAuth;
            WebView webAuth = ViewBindings.findChildViewById(rootView, id);
            if (webAuth == null) {
                break missingId;
            }

            id = R.id.webProgress;
            ContentLoadingProgressBar webProgress = ViewBindings.findChildViewById(rootView, id);
            if (webProgress == null) {
                break missingId;
            }

            // Reached only with both views found; the cast requires a FrameLayout root.
            return new WebAuthBinding((FrameLayout) rootView, webAuth, webProgress);
        }
        // If webAuth is missing, id is still R.id.webAuth and webProgress is never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
