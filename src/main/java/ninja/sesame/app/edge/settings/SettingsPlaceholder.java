/*
 * Empty final class with no members, state or behaviour.
 */
package ninja.sesame.app.edge.settings;

public final class SettingsPlaceholder {}
