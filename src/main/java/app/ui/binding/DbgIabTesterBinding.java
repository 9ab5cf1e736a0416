/*
 * Binds the dbg_act_iab_tester layout to public fields; its ScrollView root holds two images, five
 * text views and three LinearLayout groups. inflate creates the tree without attaching it,
 * optionally adds it to a parent, then calls bind. bind looks up the ten children one by one and
 * builds a binding only when all are present. Otherwise it throws with the resource name of the
 * first missing id. getRoot returns the ScrollView root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import ninja.sesame.app.edge.R;

public final class DbgIabTesterBinding {
    /**
     * Kept private, so callers reach the root only through getRoot, typed as ScrollView.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final ImageView imgRefresh;

    @NonNull
    public final ImageView imgShowNoti;

    @NonNull
    public final TextView txtLabelConnState;

    @NonNull
    public final TextView txtLabelHistPurchases;

    @NonNull
    public final TextView txtLabelQueryPurchases;

    @NonNull
    public final TextView txtTitle;

    @NonNull
    public final TextView txtValueConnState;

    @NonNull
    public final LinearLayout vgHistPurchases;

    @NonNull
    public final LinearLayout vgQueryPurchases;

    @NonNull
    public final LinearLayout vgSkuAction;

    /**
     * Private so instances come only from bind, which passes each argument only after its null
     * check.
     */
    private DbgIabTesterBinding(
            @NonNull ScrollView rootView,
            @NonNull ImageView imgRefresh,
            @NonNull ImageView imgShowNoti,
            @NonNull TextView txtLabelConnState,
            @NonNull TextView txtLabelHistPurchases,
            @NonNull TextView txtLabelQueryPurchases,
            @NonNull TextView txtTitle,
            @NonNull TextView txtValueConnState,
            @NonNull LinearLayout vgHistPurchases,
            @NonNull LinearLayout vgQueryPurchases,
            @NonNull LinearLayout vgSkuAction) {
        this.rootView = rootView;
        this.imgRefresh = imgRefresh;
        this.imgShowNoti = imgShowNoti;
        this.txtLabelConnState = txtLabelConnState;
        this.txtLabelHistPurchases = txtLabelHistPurchases;
        this.txtLabelQueryPurchases = txtLabelQueryPurchases;
        this.txtTitle = txtTitle;
        this.txtValueConnState = txtValueConnState;
        this.vgHistPurchases = vgHistPurchases;
        this.vgQueryPurchases = vgQueryPurchases;
        this.vgSkuAction = vgSkuAction;
    }

    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DbgIabTesterBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and does not attach, so the ScrollView root gets no layout parameters
        // from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DbgIabTesterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach disabled so the single addView below is the only attach.
        // attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.dbg_act_iab_tester, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DbgIabTesterBinding bind(@NonNull View rootView) {
        // Each id is recorded before its lookup so a missing view can be reported by name.
        int id;
        // Ten lookups run in declaration order, each followed by a null check. For example, if
        // txtTitle is missing, the two images and three labels are already found and id equals
        // R.id.txtTitle at the break. The remaining four ids are then skipped.
        missingId: {
            id = R.id.imgRefresh;
            ImageView imgRefresh = ViewBindings.findChildViewById(rootView, id);
            if (imgRefresh == null) {
                break missingId;
            }

            id = R.id.imgShowNoti;
            ImageView imgShowNoti = ViewBindings.findChildViewById(rootView, id);
            if (imgShowNoti == null) {
                break missingId;
            }

            id = R.id.txtLabel_connState;
            TextView txtLabelConnState = ViewBindings.findChildViewById(rootView, id);
            if (txtLabelConnState == null) {
                break missingId;
            }

            id = R.id.txtLabel_histPurchases;
            TextView txtLabelHistPurchases = ViewBindings.findChildViewById(rootView, id);
            if (txtLabelHistPurchases == null) {
                break missingId;
            }

            id = R.id.txtLabel_queryPurchases;
            TextView txtLabelQueryPurchases = ViewBindings.findChildViewById(rootView, id);
            if (txtLabelQueryPurchases == null) {
                break missingId;
            }

            id = R.id.txtTitle;
            TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
            if (txtTitle == null) {
                break missingId;
            }

            id = R.id.txtValue_connState;
            TextView txtValueConnState = ViewBindings.findChildViewById(rootView, id);
            if (txtValueConnState == null) {
                break missingId;
            }

            // bind only captures references to the three groups and adds nothing to them.
            id = R.id.vgHistPurchases;
            LinearLayout vgHistPurchases = ViewBindings.findChildViewById(rootView, id);
            if (vgHistPurchases == null) {
                break missingId;
            }

            id = R.id.vgQueryPurchases;
            LinearLayout vgQueryPurchases = ViewBindings.findChildViewById(rootView, id);
            if (vgQueryPurchases == null) {
                break missingId;
            }

            id = R.id.vgSkuAction;
            LinearLayout vgSkuAction = ViewBindings.findChildViewById(rootView, id);
            if (vgSkuAction == null) {
                break missingId;
            }

            // All ten references are non-null at this point; the cast requires the layout root to
            // be a ScrollView.
            return new DbgIabTesterBinding((ScrollView) rootView, imgRefresh, imgShowNoti,
                    txtLabelConnState, txtLabelHistPurchases, txtLabelQueryPurchases, txtTitle,
                    txtValueConnState, vgHistPurchases, vgQueryPurchases, vgSkuAction);
        }
        // id holds the first id whose lookup returned null, and getResourceName gives its full
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
