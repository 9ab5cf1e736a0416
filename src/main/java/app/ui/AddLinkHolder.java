/*
 * Finds the add-link row's views once so the adapter can bind them; a view missing from the layout
 * is left null.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ninja.sesame.app.edge.R;

/**
 * Holder of the row where the user types a new link: the text field (which also shows the hint),
 * its clear button and the add button. A layout may leave any of them out.
 */
public class AddLinkHolder extends RecyclerView.ViewHolder {
    public TextView inputView;
    public TextView hintView;
    public Button clearButton;
    public Button addButton;

    public AddLinkHolder(View root) {
        super(root);
        inputView = root.findViewById(R.id.settings_config_txtAdd);
        // The hint is shown by the text field itself, so hintView and inputView are the same
        // object and a hint set through either lands on the one field.
        hintView = inputView;
        clearButton = root.findViewById(R.id.settings_config_btnClear);
        addButton = root.findViewById(R.id.settings_config_btnAdd);
    }
}
