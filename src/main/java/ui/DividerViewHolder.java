/*
 * A RecyclerView holder that only wraps its view, keeps no references and needs no binding.
 */
package ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A divider row of a settings list (layout hr); it binds nothing.
 */
public class DividerViewHolder extends RecyclerView.ViewHolder {
    public DividerViewHolder(View view) {
        super(view);
    }
}
