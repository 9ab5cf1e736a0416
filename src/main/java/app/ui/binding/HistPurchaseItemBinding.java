/*
 * Binds the dbg_act_iab_tester_hist_purch_item layout, a LinearLayout row with sku name, time and
 * token texts. inflate builds the row, attaches it to the parent only on request, and passes it to
 * bind. bind looks up the three texts in that order and throws naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import ninja.sesame.app.edge.R;

public final class HistPurchaseItemBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView skuName;

    @NonNull
    public final TextView time;

    @NonNull
    public final TextView token;

    private HistPurchaseItemBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView skuName,
            @NonNull TextView time,
            @NonNull TextView token) {
        this.rootView = rootView;
        this.skuName = skuName;
        this.time = time;
        this.token = token;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HistPurchaseItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false lets the parent supply layout parameters while the addView
        // below stays the single point of attachment.
        View root = inflater.inflate(R.layout.dbg_act_iab_tester_hist_purch_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HistPurchaseItemBinding bind(@NonNull View rootView) {
        // Each id is recorded before its lookup so a missing view can be reported by name.
        int id;
        // For example, with txtTime absent, skuName is already found and id holds R.id.txtTime at
        // the break. txtToken is never searched.
        missingId: {
            id = R.id.txtSkuName;
            TextView skuName = ViewBindings.findChildViewById(rootView, id);
            if (skuName == null) {
                break missingId;
            }

            id = R.id.txtTime;
            TextView time = ViewBindings.findChildViewById(rootView, id);
            if (time == null) {
                break missingId;
            }

            id = R.id.txtToken;
            TextView token = ViewBindings.findChildViewById(rootView, id);
            if (token == null) {
                break missingId;
            }

            // Reached only when all three texts exist; the root must be a LinearLayout or the cast
            // throws.
            return new HistPurchaseItemBinding((LinearLayout) rootView, skuName, time, token);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
