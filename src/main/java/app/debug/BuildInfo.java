/*
 * Holds the build number that DebugReport writes into each report's "build" field.
 */
package app.debug;

public class BuildInfo {

  public static int buildNumber = 15807;

}
