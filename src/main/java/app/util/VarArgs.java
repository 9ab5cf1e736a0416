/*
 * Wraps a variable argument list so that it can be passed around as one object.
 */
package app.util;

public class VarArgs {
  /**
   * When the caller passes an array, Java's varargs rules store that same array here, so the two
   * are shared.
   */
  public final Object[] args;

  public VarArgs(Object... args) {
    this.args = args;
  }

  public static VarArgs of(Object... args) {
    return new VarArgs(args);
  }
}
