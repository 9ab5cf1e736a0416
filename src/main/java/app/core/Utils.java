/*
 * Holds no members; the private constructor prevents instances.
 */
package app.core;

public final class Utils {

    private Utils() {}
}
