/*
 * Wraps the settings debug-options layout, holding typed references to its send-debug-data button,
 * two settings items and toolbar so callers skip repeated view lookups. Either inflate creates the
 * layout and hands its root to bind, or bind is called on a root inflated elsewhere. bind resolves
 * every child before building the object, so a returned binding always has all four fields set.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import androidx.viewbinding.ViewBindings;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.settings.SettingsItemView;

public final class DebugOptsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button sendDebugDataButton;

  @NonNull
  public final SettingsItemView nativeSearchItem;

  @NonNull
  public final SettingsItemView reportCrashItem;

  @NonNull
  public final Toolbar toolbar;

  private DebugOptsBinding(@NonNull LinearLayout rootView, @NonNull Button sendDebugDataButton,
      @NonNull SettingsItemView nativeSearchItem, @NonNull SettingsItemView reportCrashItem,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.sendDebugDataButton = sendDebugDataButton;
    this.nativeSearchItem = nativeSearchItem;
    this.reportCrashItem = reportCrashItem;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DebugOptsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, but parent is still passed so the root receives layout params
    // suited to it. Attaching afterwards with addView keeps one path for both cases.
    View root = inflater.inflate(R.layout.settings_frag_debug_opts, parent, false);
    // Passing true with a null parent fails with a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DebugOptsBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view is reported by its resource name.
    int id;
    // Any failed lookup breaks out of this labelled block, skipping the constructor and reaching
    // the throw below with id still holding the first missing view's resource.
    missingId: {
      id = R.id.btnSendDebugDataNow;
      Button sendDebugDataButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (sendDebugDataButton == null) {
        break missingId;
      }

      id = R.id.itmNativeSearch;
      SettingsItemView nativeSearchItem = (SettingsItemView) ViewBindings.findChildViewById(rootView, id);
      if (nativeSearchItem == null) {
        break missingId;
      }

      id = R.id.itmReportCrash;
      SettingsItemView reportCrashItem = (SettingsItemView) ViewBindings.findChildViewById(rootView, id);
      if (reportCrashItem == null) {
        break missingId;
      }

      id = R.id.settings_toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root is another type fails here with a
      // ClassCastException.
      return new DebugOptsBinding((LinearLayout) rootView, sendDebugDataButton, nativeSearchItem,
          reportCrashItem, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
