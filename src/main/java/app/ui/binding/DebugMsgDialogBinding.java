/*
 * Binds the dialogview_settings_debug_msg layout, a LinearLayout holding one message EditText.
 * inflate builds the tree and calls bind, which returns a binding when the EditText is found and
 * otherwise throws naming its id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import ninja.sesame.app.edge.R;

public final class DebugMsgDialogBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText messageEdit;

    /**
     * Private, so a binding is only built by bind after the lookup succeeds.
     */
    private DebugMsgDialogBinding(@NonNull LinearLayout rootView, @NonNull EditText messageEdit) {
        this.rootView = rootView;
        this.messageEdit = messageEdit;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DebugMsgDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater does not attach. attachToParent true adds the root below and needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.dialogview_settings_debug_msg, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DebugMsgDialogBinding bind(@NonNull View rootView) {
        // Each id is recorded before its lookup so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.settings_dbgMessage;
            EditText messageEdit = ViewBindings.findChildViewById(rootView, id);
            if (messageEdit == null) {
                break missingId;
            }

            // The cast requires a LinearLayout root. With a single lookup, a failure can only name
            // R.id.settings_dbgMessage.
            return new DebugMsgDialogBinding((LinearLayout) rootView, messageEdit);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
