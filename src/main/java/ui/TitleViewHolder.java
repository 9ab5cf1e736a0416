/*
 * Looks up the row's txtTitle TextView once, so that binding can set the title without searching
 * the views each time.
 */
package ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ninja.sesame.app.edge.R;

/** Holder of a section title row (layout settings_item_config_title). */
public class TitleViewHolder extends RecyclerView.ViewHolder {
    public TextView title;

    public TitleViewHolder(View root) {
        super(root);
        title = root.findViewById(R.id.txtTitle);
    }
}
