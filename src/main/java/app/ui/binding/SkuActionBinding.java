/*
 * Binds the dbg_act_iab_tester_sku_action layout, a ConstraintLayout with a buy button and an sku
 * name text. Both inflate overloads end in bind, which finds the button and then the text. It
 * returns a binding only when both exist, and otherwise throws naming the missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import ninja.sesame.app.edge.R;

public final class SkuActionBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnBuy;

    @NonNull
    public final TextView txtSkuName;

    private SkuActionBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull Button btnBuy,
            @NonNull TextView txtSkuName) {
        this.rootView = rootView;
        this.btnBuy = btnBuy;
        this.txtSkuName = txtSkuName;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SkuActionBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is not attached and gets no layout parameters from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SkuActionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater does not attach. attachToParent true adds the root below and then requires
        // a non-null parent.
        View root = inflater.inflate(R.layout.dbg_act_iab_tester_sku_action, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SkuActionBinding bind(@NonNull View rootView) {
        // Each id is recorded before its lookup so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.btnBuy;
            Button btnBuy = ViewBindings.findChildViewById(rootView, id);
            if (btnBuy == null) {
                break missingId;
            }

            id = R.id.txtSkuName;
            TextView txtSkuName = ViewBindings.findChildViewById(rootView, id);
            if (txtSkuName == null) {
                break missingId;
            }

            // The cast requires a ConstraintLayout root.
            return new SkuActionBinding((ConstraintLayout) rootView, btnBuy, txtSkuName);
        }
        // id holds whichever lookup failed: R.id.btnBuy if the button is absent, otherwise
        // R.id.txtSkuName.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
