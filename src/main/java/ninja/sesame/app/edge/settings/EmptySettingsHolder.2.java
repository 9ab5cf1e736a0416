package ninja.sesame.app.edge.settings;

/**
 * Has no members. Because it is final, it cannot be subclassed.
 */
public final class EmptySettingsHolder {
}
