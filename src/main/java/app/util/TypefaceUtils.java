/*
 * Sets one typeface on every TextView below a root view by walking the view tree depth-first.
 */
package app.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceUtils {

  /**
   * Set typeface of all TextViews underneath a given root View.
   * @param root Root
   * @param typeface Typeface
   */
  public static void applyTypeface(View root, Typeface typeface) {
    applyTypefaceRecursive(root, typeface, 0);
  }

  private static void applyTypefaceRecursive(View view, Typeface typeface, int depth) {
    // Children of groups are visited recursively; among the views that are not groups, only
    // TextView instances and their subclasses, such as Button or EditText, are changed.
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        View child = viewGroup.getChildAt(i);
        applyTypefaceRecursive(child, typeface, depth + 1);
      }
    }
    else if (view instanceof TextView) {
      TextView textView = (TextView) view;
      textView.setTypeface(typeface);
    }
  }
}
