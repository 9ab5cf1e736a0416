/*
 * Makes the two strings a WhatsApp chat link needs. One is a deeplink id that names the chat and
 * marks it as a person or a group. The other is an intent URI that opens WhatsApp's conversation
 * screen for the JID.
 */
package intents;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the ids and launch intents of WhatsApp chat links, from a WhatsApp JID
 * ("15551234567@s.whatsapp.net" for a person, "...@g.us" for a group) and the chat's name.
 */
public class IntentFactory {

    private static final String WHATSAPP_PACKAGE = "com.whatsapp";

    /**
     * @return a link id such as "deeplink://com.whatsapp/contact/dialog/15551234567@s.whatsapp.net#Ann";
     * group chats use "groupChat" instead of "dialog"
     */
    public static String buildLinkId(String jid, String name, boolean isGroup) {
        return new Uri.Builder()
                .scheme("deeplink")
                .authority(WHATSAPP_PACKAGE)
                .appendPath("contact")
                .appendPath(isGroup || isGroupJid(jid) ? "groupChat" : "dialog")
                .appendPath(jid)
                .fragment(name)
                .build().toString();
    }

    /**
     * @return the intent URI that opens WhatsApp's conversation with the given JID
     */
    public static String buildIntentUri(String jid, String name) {
        // URI_INTENT_SCHEME gives an "intent:" string that Intent.parseUri turns back into this
        // intent. FLAG_ACTIVITY_NEW_TASK lets it start from a context that is not an activity.
        return new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(WHATSAPP_PACKAGE, "com.whatsapp.Conversation"))
                .putExtra("jid", jid)
                .putExtra(Intent.EXTRA_TITLE, name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .toUri(Intent.URI_INTENT_SCHEME);
    }

    /**
     * @return whether the id is one that {@link #buildLinkId} makes
     */
    public static boolean isChatLinkId(String linkId) {
        // Only the prefix is checked, so dialog and groupChat ids both match.
        return linkId != null && linkId.startsWith("deeplink://" + WHATSAPP_PACKAGE + "/contact/");
    }

    private static boolean isGroupJid(String jid) {
        return jid != null && jid.endsWith("@g.us");
    }
}
