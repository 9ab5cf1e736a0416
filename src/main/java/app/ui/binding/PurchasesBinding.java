/*
 * Binds the purchases settings screen, giving typed fields for its refresh button, toolbar, a
 * container layout and a progress layout. inflate creates the view hierarchy and delegates to
 * bind. bind resolves the four children in order and returns a binding only when all exist,
 * otherwise throwing with the resource name of the first missing one. getRoot returns the same
 * LinearLayout that was passed to bind.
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

public final class PurchasesBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button refreshPurchasesButton;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout containerLayout;

  @NonNull
  public final LinearLayout progressLayout;

  private PurchasesBinding(@NonNull LinearLayout rootView,
      @NonNull Button refreshPurchasesButton, @NonNull Toolbar toolbar,
      @NonNull LinearLayout containerLayout, @NonNull LinearLayout progressLayout) {
    this.rootView = rootView;
    this.refreshPurchasesButton = refreshPurchasesButton;
    this.toolbar = toolbar;
    this.containerLayout = containerLayout;
    this.progressLayout = progressLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PurchasesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached with parent for layout params; attaching happens below only when
    // requested, and a null parent with true throws at addView.
    View root = inflater.inflate(R.layout.settings_frag_purchases, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PurchasesBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view is reported by its resource name.
    int id;
    // Every break lands after this block at the throw, with id left at the failing lookup. For
    // example, if vgContainer is absent, the message names vgContainer even if vgProgress is also
    // absent.
    missingId: {
      id = R.id.btnRefreshPurchases;
      Button refreshPurchasesButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (refreshPurchasesButton == null) {
        break missingId;
      }

      id = R.id.settings_toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.vgContainer;
      LinearLayout containerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (containerLayout == null) {
        break missingId;
      }

      id = R.id.vgProgress;
      LinearLayout progressLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if the layout root is some
      // other view.
      return new PurchasesBinding((LinearLayout) rootView, refreshPurchasesButton, toolbar,
          containerLayout, progressLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
