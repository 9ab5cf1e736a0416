/*
 * Binds a single purchase list-item layout, giving typed access to its purchase button, details
 * text and label text. Callers either inflate a new row through inflate, which hands the root to
 * bind, or call bind on an existing row view. bind checks each child in turn and throws naming the
 * first one it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import ninja.sesame.app.edge.R;

public final class PurchaseItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button purchaseButton;

  @NonNull
  public final TextView detailsText;

  @NonNull
  public final TextView labelText;

  private PurchaseItemBinding(@NonNull LinearLayout rootView, @NonNull Button purchaseButton,
      @NonNull TextView detailsText, @NonNull TextView labelText) {
    this.rootView = rootView;
    this.purchaseButton = purchaseButton;
    this.detailsText = detailsText;
    this.labelText = labelText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PurchaseItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching lets the row take layout params from it; addView then
    // attaches only when asked, and needs a non-null parent.
    View root = inflater.inflate(R.layout.settings_li_purchase_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PurchaseItemBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view is reported by its resource name.
    int id;
    // A null lookup breaks to the code after this block, so the constructor runs only when all
    // three children were found.
    missingId: {
      id = R.id.btnPurchase;
      Button purchaseButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (purchaseButton == null) {
        break missingId;
      }

      id = R.id.txtDetails;
      TextView detailsText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (detailsText == null) {
        break missingId;
      }

      id = R.id.txtLabel;
      TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type fails with a ClassCastException.
      return new PurchaseItemBinding((LinearLayout) rootView, purchaseButton, detailsText,
          labelText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
