/*
 * Runs one contact action from an intent's extras and then closes, so the activity never shows a
 * screen of its own. run looks up the link, reads the contact's phone numbers or email addresses
 * from the contacts provider and counts them. With exactly one entry and no forced chooser, it
 * hands that entry to LinkLauncher and records the use. Otherwise it packs every entry into a JSON
 * payload for RelayActivity's chooser. Every failure ends in a log entry, a toast or a silent
 * return, and finish always follows.
 */
package ninja.sesame.app.edge.links;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import app.contactactions.ContactUtils;
import app.core.App;
import app.core.DebugLog;
import app.links.LinkActions;
import app.util.VarArgs;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.activities.RelayActivity;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.util.LinkLauncher;

/**
 * Runs one action of a contact (extras: linkId, action "sms", "call" or "email", showChooser,
 * isSearch). With a single number or address it is used at once and the contact's use is
 * recorded; with several, or with showChooser, RelayActivity's chooser lets the user pick one.
 */
public class ContactActionActivity extends Activity {
    private static final String TAG = "ContactAction";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anything run throws becomes a log entry and a launch-failed toast instead of a crash.
        try {
            run(getIntent());
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
            Toast.makeText(this, R.string.message_app_launch_failed, Toast.LENGTH_SHORT).show();
        }
        // This runs after every path through run, including its early returns, so the activity
        // always finishes once onCreate is done.
        finish();
    }

    private void run(Intent intent) {
        String linkId = intent.getStringExtra("linkId");
        String action = intent.getStringExtra("action");
        boolean showChooser = intent.getBooleanExtra("showChooser", false);
        boolean isSearch = intent.getBooleanExtra("isSearch", false);

        // An empty or missing linkId skips the lookup. A link that is not a contact fails the same
        // way as a missing one.
        Link link = TextUtils.isEmpty(linkId) ? null : App.syncManager.get(linkId);
        if (!(link instanceof Link.Contact)) {
            DebugLog.logError(TAG, "no contact for id=%s", linkId);
            Toast.makeText(this, R.string.message_app_launch_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Link.Contact contact = (Link.Contact) link;

        boolean isEmail = "email".equals(action);
        // An unknown action returns without a toast. Only the log shows it.
        if (!isEmail && !"sms".equals(action) && !"call".equals(action)) {
            DebugLog.logError(TAG, "unknown contact action '%s'", action);
            return;
        }

        List<Link.Contact.PhoneNumber> numbers = new ArrayList<>();
        List<Link.Contact.EmailAddress> emails = new ArrayList<>();
        // With no lookupUri both lists stay empty, so the no-data toast below is shown.
        if (!TextUtils.isEmpty(contact.lookupUri)) {
            if (isEmail) {
                // Each row's args come back in projection order after the mime type: [0] address,
                // [1] type code, [2] custom label.
                for (VarArgs row : ContactUtils.queryContactDataByLookup(this, contact.lookupUri, null,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.LABEL)) {
                    Link.Contact.EmailAddress email = new Link.Contact.EmailAddress();
                    email.address = (String) row.args[0];
                    email.type = ContactUtils.getEmailTypeLabel(getResources(), parseType(row.args[1]), (String) row.args[2]);
                    // Rows with an empty address are dropped, so they never count towards the
                    // single-entry case.
                    if (!TextUtils.isEmpty(email.address)) emails.add(email);
                }
            } else {
                for (VarArgs row : ContactUtils.queryContactDataByLookup(this, contact.lookupUri, null,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL)) {
                    Link.Contact.PhoneNumber number = new Link.Contact.PhoneNumber();
                    number.number = (String) row.args[0];
                    number.type = ContactUtils.getPhoneTypeLabel(getResources(), parseType(row.args[1]), (String) row.args[2]);
                    if (!TextUtils.isEmpty(number.number)) numbers.add(number);
                }
            }
        }

        // Only the list for the chosen action is counted. A contact with numbers but no emails
        // still gets the no-data toast for "email".
        int count = isEmail ? emails.size() : numbers.size();
        if (count == 0) {
            Toast.makeText(this, R.string.contactAction_noDataToast, Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, one number and showChooser false calls that number directly. Two numbers,
        // or showChooser true, go to the chooser below.
        if (count == 1 && !showChooser) {
            if (isEmail) LinkLauncher.sendEmail(emails.get(0));
            else if ("sms".equals(action)) LinkLauncher.sendSms(numbers.get(0));
            else LinkLauncher.call(numbers.get(0));
            // The open, and the search when isSearch is set, are recorded only on this direct
            // path. The chooser path records nothing here.
            LinkActions.recordOpen(contact);
            if (isSearch) LinkActions.recordSearch(contact);
            return;
        }

        // The payload holds the title, the contact id and either "emails" or "numbers", depending
        // on the action.
        JsonObject data = new JsonObject();
        data.addProperty("title", contact.getDisplayLabel());
        data.addProperty("contactId", contact.getId());
        JsonArray list = new JsonArray();
        if (isEmail) {
            for (Link.Contact.EmailAddress e : emails) {
                JsonObject o = new JsonObject();
                o.addProperty("address", e.address);
                o.addProperty("type", e.type);
                list.add(o);
            }
            data.add("emails", list);
        } else {
            for (Link.Contact.PhoneNumber n : numbers) {
                JsonObject o = new JsonObject();
                o.addProperty("number", n.number);
                o.addProperty("type", n.type);
                list.add(o);
            }
            data.add("numbers", list);
        }
        String relayAction = isEmail ? "ninja.sesame.app.action.RELAY_EMAIL_DIALOG"
                : "sms".equals(action) ? "ninja.sesame.app.action.RELAY_SMS_DIALOG"
                : "ninja.sesame.app.action.RELAY_CALL_DIALOG";
        // The extra carries the payload as a JSON string. This activity finishes right after
        // starting the relay.
        startActivity(new Intent(this, RelayActivity.class)
                .setAction(relayAction)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("ninja.sesame.app.extra.DATA", data.toString()));
    }

    /**
     * Turns the provider's type column into an int. For example, "2" gives 2, while null or "x"
     * gives 0.
     */
    private static int parseType(Object value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
