package app.util;

/**
 * Convenience class for clamping values between a minimum and maximum bound.
 */
public class ClampUtils {
  public static int clampInt(int value, int min, int max) {
    // If min exceeds max, max wins; for example, clampInt(5, 10, 3) is 3.
    return Math.min(max, Math.max(value, min));
  }

  public static float clampFloat(float value, float min, float max) {
    return Math.min(max, Math.max(value, min));
  }
}
