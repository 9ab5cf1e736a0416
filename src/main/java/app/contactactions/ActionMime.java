/*
 * Joins a MIME type and an action into one string; the builder is static and keeps no state, so
 * INSTANCE is never needed to call it.
 */
package app.contactactions;

import kotlin.jvm.internal.Intrinsics;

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
        // A null mime or action throws before concatenation; otherwise "vnd.android.cursor.item/x"
        // with "call" gives "vnd.android.cursor.item/x;action=call".
        Intrinsics.checkNotNullParameter(mime, "mime");
        Intrinsics.checkNotNullParameter(action, "action");

        // Format: <mime>;action=<action>
        return mime + ";action=" + action;
    }
}
