/*
 * Empty final class in the settings package, holding no members.
 */
package ninja.sesame.app.edge.settings;

public final class SettingsPlaceholder2 {}
