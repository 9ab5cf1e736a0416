/*
 * Helpers on packed ARGB color ints: rotating hue by half a turn in HSV space, and comparing only
 * the red, green and blue channels while ignoring alpha.
 */
package app.util;

import android.graphics.Color;

public class ColorUtils {
  public static int invertHue(int color) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    // Hue lies in [0, 360), so this branch keeps it in range: 30 becomes 210 and 200 becomes 20.
    if (hsv[0] < 180f) {
      hsv[0] += 180f;
    }
    else {
      hsv[0] -= 180f;
    }
    return Color.HSVToColor(Color.alpha(color), hsv);
  }

  public static boolean isGray(int color) {
    return (Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color));
  }

  public static boolean isSameColor(int color1, int color2) {
    return (Color.red(color1) == Color.red(color2) && Color.green(color1) == Color.green(color2) && Color.blue(color1) == Color.blue(color2));
  }
}
