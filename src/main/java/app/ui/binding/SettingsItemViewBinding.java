/*
 * Wraps a layout whose root is itself a SettingsItemView, so the binding has no child fields and
 * only returns that root. inflate creates the layout and passes it to bind, which checks for null
 * and casts.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.settings.SettingsItemView;

public final class SettingsItemViewBinding {
  @NonNull
  private final SettingsItemView rootView;

  private SettingsItemViewBinding(@NonNull SettingsItemView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public SettingsItemView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_item_view_inflatable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsItemViewBinding bind(@NonNull View rootView) {
    // Rejects null explicitly despite the annotation, throwing with the parameter name as the
    // message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view type fails here with a ClassCastException.
    return new SettingsItemViewBinding((SettingsItemView) rootView);
  }
}
