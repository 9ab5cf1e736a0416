/*
 * Holds one volatile static field, so any thread reads the latest launch source.
 */
package ninja.sesame.app.edge;

/**
 * What started the latest launch through the app (e.g. "instalaunch" for the assist gesture).
 */
public class LaunchState {
    public static volatile String launchSource = null;
}
