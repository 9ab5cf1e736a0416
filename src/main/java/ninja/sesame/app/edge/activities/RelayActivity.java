/*
 * Receives launch and contact-action intents and either hands a launch straight to LinkLauncher or
 * shows a chooser dialog of a contact's phone numbers or email addresses. onCreate branches on the
 * intent action. Main and assist actions forward the extras and finish at once. The three relay
 * actions parse a JSON payload from an extra, build one label per number or address, and show an
 * AlertDialog whose rows map by index back to the parsed list. Picking a row runs the matching
 * LinkLauncher call, starts the overlay service, finishes and bumps the contact's usage fields;
 * closing the dialog also finishes and starts the overlay service.
 */
package ninja.sesame.app.edge.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.core.App;
import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.json.JsonFormatter;
import ninja.sesame.app.edge.util.LinkLauncher;
import ninja.sesame.app.edge.LaunchState;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.overlay.OverlayService;

/**
 * Relays launch intents and shows a chooser dialog for contact SMS, call and email actions.
 */
public class RelayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// With no intent or no action there is nothing to relay, so the activity closes without
		// showing anything.
		if (intent == null) {
			finish();
			return;
		}
		String action = intent.getAction();

		if (action == null || action.isEmpty()) {
			finish();
			return;
		}

		switch (action) {
			case Intent.ACTION_MAIN:
			case Intent.ACTION_ASSIST:
				// The shared launch source is set before the launch call, so it is already in
				// place while launchFromExtras runs.
				LaunchState.launchSource = "instalaunch";
				Bundle extras = intent.getExtras();
				LinkLauncher.launchFromExtras(this, extras);
				finish();
				break;
			case "ninja.sesame.app.action.RELAY_SMS_DIALOG":
			case "ninja.sesame.app.action.RELAY_CALL_DIALOG":
			case "ninja.sesame.app.action.RELAY_EMAIL_DIALOG":
				// The payload is a JSON object with a "title" string and a "contactId" string,
				// plus a "numbers" array for SMS and call or an "emails" array for email.
				String dataJson = intent.getStringExtra("ninja.sesame.app.extra.DATA");

				JsonObject json = JsonParser.parseString(dataJson).getAsJsonObject();
				String title = json.get("title").getAsString();
				String contactId = json.get("contactId").getAsString();
				// The contact is looked up only to record usage after a pick; the dialog rows come
				// from the payload, not from this object.
				final Link.Contact contact = (Link.Contact) App.syncManager.get(contactId);

				List<String> nums = new ArrayList<>();
				// Numeric code for the relay action (0 SMS, 1 call, 2 email); the next switch uses
				// it to pick the icon, the JSON key and the launcher call.
				int actionId = -1;
				switch (action) {
					case "ninja.sesame.app.action.RELAY_SMS_DIALOG":
						actionId = 0;
						break;
					case "ninja.sesame.app.action.RELAY_CALL_DIALOG":
						actionId = 1;
						break;
					case "ninja.sesame.app.action.RELAY_EMAIL_DIALOG":
						actionId = 2;
						break;
				}

				final DialogInterface.OnClickListener clickListener;
				List<Link.Contact.EmailAddress> emails;
				List<Link.Contact.PhoneNumber> numbers;
				JsonElement srcStringArray;
				// Icon resource shared by every dialog row; each case sets it to the drawable for
				// its action.
				int smsImageRes = -1;
				switch (actionId) {
					default:
					case -1:
						clickListener = null;
						break;
					case 0: { // sms
						smsImageRes = R.drawable.ic_contact_sms;
						srcStringArray = json.get("numbers");
						numbers = JsonFormatter.gson.fromJson(srcStringArray, new TypeToken<List<Link.Contact.PhoneNumber>>() {}.getType());
						// Each label is the number plus its type in parentheses when a type is
						// set: number 555-0100 with type "mobile" gives "555-0100 (mobile)", and a
						// null or empty type gives just "555-0100". Labels are added in list
						// order, so a row's position is also its index into numbers.
						for (Link.Contact.PhoneNumber pn : numbers) {
							String type = (pn.type == null || pn.type.isEmpty() ? "" : " (" + pn.type + ")");
							nums.add(pn.number + type);
						}

						// Effectively final copy so the anonymous listener can capture it; the
						// dialog's selectionIndex indexes straight into this list.
						final List<Link.Contact.PhoneNumber> finalNumbers = numbers;
						clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int selectionIndex) {
								// The handler launches the chosen action, starts the overlay
								// service and closes this activity, then records usage on the
								// contact.
								LinkLauncher.sendSms(finalNumbers.get(selectionIndex));
								App.context.startService(OverlayService.startIntent());
								finish();

								// The contact may be gone from the store; the chosen action has
								// still run.
								if (contact != null) {
									contact.lastUsed = System.currentTimeMillis();
									contact.searchedCount++;
								}
							}
						};
						break;
					}
					case 1: { // call
						smsImageRes = R.drawable.ic_contact_call;
						srcStringArray = json.get("numbers");
						numbers = JsonFormatter.gson.fromJson(srcStringArray, new TypeToken<List<Link.Contact.PhoneNumber>>() {}.getType());
						// Same label format as the SMS case.
						for (Link.Contact.PhoneNumber pn : numbers) {
							String type = (pn.type == null || pn.type.isEmpty() ? "" : " (" + pn.type + ")");
							nums.add(pn.number + type);
						}

						final List<Link.Contact.PhoneNumber> finalNumbers = numbers;
						clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int selectionIndex) {
								LinkLauncher.call(finalNumbers.get(selectionIndex));
								App.context.startService(OverlayService.startIntent());
								finish();

								// The contact may be gone from the store; the chosen action has
								// still run.
								if (contact != null) {
									contact.lastUsed = System.currentTimeMillis();
									contact.searchedCount++;
								}
							}
						};
						break;
					}
					case 2: { // email
						smsImageRes = R.drawable.ic_contact_email;
						srcStringArray = json.get("emails");
						emails = JsonFormatter.gson.fromJson(srcStringArray, new TypeToken<List<Link.Contact.EmailAddress>>() {}.getType());
						// Email labels follow the same pattern, with the address in place of the
						// number.
						for (Link.Contact.EmailAddress ea : emails) {
							String type = (ea.type == null || ea.type.isEmpty() ? "" : " (" + ea.type + ")");
							nums.add(ea.address + type);
						}

						final List<Link.Contact.EmailAddress> finalEmails = emails;
						clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int selectionIndex) {
								LinkLauncher.sendEmail(finalEmails.get(selectionIndex));
								App.context.startService(OverlayService.startIntent());
								finish();

								// The contact may be gone from the store; the chosen action has
								// still run.
								if (contact != null) {
									contact.lastUsed = System.currentTimeMillis();
									contact.searchedCount++;
								}
							}
						};
						break;
					}
				}

				// Copied into a final local because the adapter subclass below reads it from
				// getView.
				final int finalSmsImageRes = smsImageRes;
				ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(this, R.layout.li_chooser_contact, R.id.txtName) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// The base adapter puts the label into the R.id.txtName view of the row
						// layout. Only the icon is set here, to the action's drawable with an
						// opaque gray tint of RGB 155,155,155 on every row.
						View v = super.getView(position, convertView, parent);

						ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
						imgIcon.setImageResource(finalSmsImageRes);
						imgIcon.setColorFilter(Color.argb(255, 155, 155, 155));

						return v;
					}
				};
				// Rows are added in the same order as nums, keeping adapter positions aligned with
				// the parsed lists used by the click listener.
				for (String n : nums) {
					dialogAdapter.add(n);
				}
				// Runs however the dialog closes, including after a row pick, since selecting a
				// list item dismisses the dialog. The activity therefore always finishes and the
				// overlay service is started even when nothing is chosen.
				DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
						startService(OverlayService.startIntent());
					}
				};

				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle(title);
				b.setAdapter(dialogAdapter, clickListener);
				b.setOnDismissListener(onDismissListener);
				AlertDialog d = b.create();
				WindowManager.LayoutParams wlp = d.getWindow().getAttributes();
				wlp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

				d.show();
				// Below API 21 the overlay service is also started right after the dialog appears,
				// not only when it closes.
				if (Build.VERSION.SDK_INT < 21) {
					startService(OverlayService.startIntent());
				}

				break;
		}
	}
}
