/*
 * Constant arrays of vnd.android.cursor.item MIME type strings, one array per third-party package,
 * in the form used for rows of the contacts data table.
 */
package app.contactactions;

public final class MimeTypes {
    public static final MimeTypes INSTANCE = new MimeTypes();
    private MimeTypes() { }

    /**
     * ContactUtils.queryContactData filters on a single MIME type, so covering a whole array takes
     * one query per entry.
     */
    public static final String[] tachyonMimes = new String[]{
            "vnd.android.cursor.item/com.google.android.apps.tachyon.phone.audio",
            "vnd.android.cursor.item/com.google.android.apps.tachyon.phone"};

    public static final String[] skypeMimes = new String[]{
            "vnd.android.cursor.item/com.skype4life.phone",
            "vnd.android.cursor.item/com.skype4life.message",
            "vnd.android.cursor.item/com.skype4life.audio",
            "vnd.android.cursor.item/com.skype4life.video"
    };

    public static final String[] viberMimes = new String[]{
            "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_call",
            "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message",
            "vnd.android.cursor.item/vnd.com.viber.voip.viber_out_call_none_viber"
    };

    public static final String[] whatsappMimes = new String[]{
            "vnd.android.cursor.item/vnd.com.whatsapp.profile",
            "vnd.android.cursor.item/vnd.com.whatsapp.voip.call",
            "vnd.android.cursor.item/vnd.com.whatsapp.video.call"
    };
}
