/*
 * Binds the dbg_act_iab_tester_query_purch_item layout, a ConstraintLayout row holding a consume
 * button and six text views for ack, order id, sku name, state, time and token. inflate produces
 * the row and hands it to bind, which looks up the seven children in that order. It returns a
 * binding only when each is present; otherwise it throws a NullPointerException naming the first
 * absent id.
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

public final class QueryPurchaseItemBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnConsume;

    @NonNull
    public final TextView txtAck;

    @NonNull
    public final TextView txtOrderId;

    @NonNull
    public final TextView txtSkuName;

    @NonNull
    public final TextView txtState;

    @NonNull
    public final TextView txtTime;

    @NonNull
    public final TextView txtToken;

    /**
     * Private, so the only way to get an instance is through bind after every lookup succeeded.
     */
    private QueryPurchaseItemBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull Button btnConsume,
            @NonNull TextView txtAck,
            @NonNull TextView txtOrderId,
            @NonNull TextView txtSkuName,
            @NonNull TextView txtState,
            @NonNull TextView txtTime,
            @NonNull TextView txtToken) {
        this.rootView = rootView;
        this.btnConsume = btnConsume;
        this.txtAck = txtAck;
        this.txtOrderId = txtOrderId;
        this.txtSkuName = txtSkuName;
        this.txtState = txtState;
        this.txtTime = txtTime;
        this.txtToken = txtToken;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static QueryPurchaseItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is disabled in the inflater, so the parent only supplies layout parameters. When
        // attachToParent is true, the addView below attaches and needs a non-null parent.
        View root = inflater.inflate(R.layout.dbg_act_iab_tester_query_purch_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static QueryPurchaseItemBinding bind(@NonNull View rootView) {
        // Each id is recorded before its lookup so a missing view can be reported by name.
        int id;
        // Each break leaves id on the failed lookup. With txtState missing, the button and the
        // three texts before it are found, id equals R.id.txtState, and txtTime and txtToken are
        // skipped.
        missingId: {
            id = R.id.btnConsume;
            Button btnConsume = ViewBindings.findChildViewById(rootView, id);
            if (btnConsume == null) {
                break missingId;
            }

            id = R.id.txtAck;
            TextView txtAck = ViewBindings.findChildViewById(rootView, id);
            if (txtAck == null) {
                break missingId;
            }

            id = R.id.txtOrderId;
            TextView txtOrderId = ViewBindings.findChildViewById(rootView, id);
            if (txtOrderId == null) {
                break missingId;
            }

            id = R.id.txtSkuName;
            TextView txtSkuName = ViewBindings.findChildViewById(rootView, id);
            if (txtSkuName == null) {
                break missingId;
            }

            id = R.id.txtState;
            TextView txtState = ViewBindings.findChildViewById(rootView, id);
            if (txtState == null) {
                break missingId;
            }

            id = R.id.txtTime;
            TextView txtTime = ViewBindings.findChildViewById(rootView, id);
            if (txtTime == null) {
                break missingId;
            }

            id = R.id.txtToken;
            TextView txtToken = ViewBindings.findChildViewById(rootView, id);
            if (txtToken == null) {
                break missingId;
            }

            // All seven are non-null here; the cast requires the layout root to be a
            // ConstraintLayout.
            return new QueryPurchaseItemBinding((ConstraintLayout) rootView, btnConsume, txtAck,
                    txtOrderId, txtSkuName, txtState, txtTime, txtToken);
        }
        // getResourceName turns the failing numeric id into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
