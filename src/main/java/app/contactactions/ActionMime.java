package app.contactactions;

import app.util2.k_2;

/**
 * Appends an action suffix to a MIME type.
 */
public final class ActionMime {
    public static final ActionMime INSTANCE = new ActionMime();

    private ActionMime() {}

    ///////////////////////////////////////////////////////////////////////////
    //
    // :: Builders
    //
    ///////////////////////////////////////////////////////////////////////////

    public static final String buildMimeType(final String mime, final String action) {
        k_2.d(mime, "mime");
        k_2.d(action, "action");

        // Format: <mime>;action=<action>
        return mime + ";action=" + action;
    }
}
