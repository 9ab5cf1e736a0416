/*
 * Declares an empty final class with no members or behavior.
 */
package ninja.sesame.app.edge.settings;

public final class EmptySettingsHolder {}
