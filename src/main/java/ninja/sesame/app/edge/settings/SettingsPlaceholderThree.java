/*
 * Empty final class that declares no fields, methods or constructors.
 */
package ninja.sesame.app.edge.settings;

public final class SettingsPlaceholderThree {}
