/*
 * Binds the device-files settings layout, exposing its list, file-permission warning text and
 * toolbar as typed fields. inflate builds the layout and defers to bind, which looks up all three
 * children in a fixed order and either returns a fully populated binding or throws naming the
 * first child not found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;
import ninja.sesame.app.edge.R;

public final class DeviceFilesBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView filesPermWarning;

  @NonNull
  public final Toolbar toolbar;

  private DeviceFilesBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView recyclerView,
      @NonNull TextView filesPermWarning, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.filesPermWarning = filesPermWarning;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceFilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params even though attaching is left to the explicit addView
    // below.
    View root = inflater.inflate(R.layout.settings_frag_linksconfig_devicefiles, parent, false);
    // attachToParent true requires a non-null parent; otherwise addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceFilesBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view is reported by its resource name.
    int id;
    missingId: {
      // Lookups run recycler, warning, toolbar; if several are absent, only the first in this
      // order appears in the exception message.
      id = R.id.settings_config_recycler;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.settings_filesPermWarning;
      TextView filesPermWarning = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (filesPermWarning == null) {
        break missingId;
      }

      id = R.id.settings_toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new DeviceFilesBinding((LinearLayout) rootView, recyclerView, filesPermWarning,
          toolbar);
    }
    // Turns the numeric id into its full resource name, of the form package:type/entry, so the
    // message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
