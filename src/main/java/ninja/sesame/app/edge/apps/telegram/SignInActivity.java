/*
 * Runs a staged Telegram phone sign-in screen: connect, enter and confirm a phone number, then
 * enter the code that was sent. The `stage` field decides which of three layout sections is shown.
 * applyStage stores a stage and posts showStage through App.mainHandler, and showStage rebuilds
 * that section's views and listeners. Each background step registers a broadcast receiver before
 * starting its task; the receiver unregisters itself and picks the next or previous stage from the
 * result extras. Country, numbers, code hash and stage are saved for recreation, and the activity
 * result stays RESULT_CANCELED unless sign-in succeeds.
 */
package ninja.sesame.app.edge.apps.telegram;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.core.App;
import app.core.AppResources;
import app.core.DebugLog;

import app.util.StringUtils;
import app.util.SystemUtils;
import app.util.TypefaceUtils;
import app.util.ViewUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.json.JsonFormatter;
import ninja.sesame.app.edge.models.Link;

public class SignInActivity extends AppCompatActivity {

    /**
     * CONNECT, SEND_CODE and SIGN_IN show editable sections, and the two *_WAIT stages show the
     * same section with inputs disabled while a task runs. The usual path is CONNECT, SEND_CODE,
     * SEND_CODE_WAIT, SIGN_IN, SIGN_IN_WAIT; a failure moves back to SEND_CODE or SIGN_IN.
     */
    private enum Stage {
        CONNECT, CHECK_PHONE, SEND_CODE, SEND_CODE_WAIT, SIGN_IN, SIGN_IN_WAIT
    }

    /**
     * One entry of json/countryCodes.json; toString returns the name, so the spinner shows names
     * and the sort in onCreate orders by name.
     */
    private static class Country {
        public String iso, name, dialCode, pattern;

        public Country(String iso, String name, String dialCode, String pattern) {
            this.iso = iso;
            this.name = name;
            this.dialCode = dialCode;
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Filled once in onCreate and replaced by an empty list if the asset could not be read, so the
     * spinner adapter always gets a list.
     */
    private List<Country> countries;
    private Link.AppMeta appMeta;
    /**
     * showStage reads this field when its posted runnable runs, not the value passed to
     * applyStage, so two quick applyStage calls both render the later stage.
     */
    private Stage stage = Stage.CONNECT;
    private String currentIso;  // set on create and when a country is selected
    private String phoneNumber; // set when the user confirms the number
    private String displayNumber; // set when the user confirms the number
    /**
     * An empty value after a send means no code session exists, and sendCodeReceiver then keeps
     * the user on number entry.
     */
    private String sentCodeHash; // set by sendCodeReceiver
    /**
     * Becomes false once a code request is confirmed and is never set back in this instance; later
     * SEND_CODE passes then only re-enable views, leaving the listeners from the first pass in
     * place.
     */
    private boolean sendCodeAllowed = true;

    /**
     * Returning false from the sign-in stages keeps the activity open and goes back to number
     * entry; any other stage leaves the screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (stage == Stage.SIGN_IN || stage == Stage.SIGN_IN_WAIT) {

            // If user clicks back button on sign in page - allow them to edit their phone number again
            applyStage(Stage.SEND_CODE);
            return false;

        } else {
            onBackPressed(); // finish activity
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so every early exit (missing meta, failed connect, back press) reports a
        // cancel.
        setResult(Activity.RESULT_CANCELED);

        // Must have AppMeta in order to proceed
        {
            // The label of this metadata becomes the toolbar title, so the screen cannot be built
            // without it.
            appMeta = (Link.AppMeta) App.syncManager.get("org.telegram.messenger");
            if (appMeta == null) {
                DebugLog.logError("TG_SignIn", "failed to get AppMeta for pkg='%s'", "org.telegram.messenger");
                // Returns before setContentView, so no views or receivers are set up on this path.
                onBackPressed();
                return;
            }
        }

        // Determine user's country from the sim card, falling back to the default locale
        {
            // The SIM country is preferred; any failure reading it is logged and the default
            // locale's country is used instead.
            currentIso = null;
            try {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    currentIso = telephonyManager.getSimCountryIso();
                }
            } catch (Throwable e) {
                DebugLog.logStackTrace("TG_SignIn", e);
            }
            if (TextUtils.isEmpty(currentIso)) {
                currentIso = Locale.getDefault().getCountry();
            }
            // Lowercased with Locale.US so device language rules do not change it, e.g. "US"
            // becomes "us"; findCountryByIso compares exactly, so it only matches asset entries
            // stored in lowercase.
            currentIso = currentIso == null ? null : currentIso.toLowerCase(Locale.US);
        }

        // Populate country list
        {
            try {

                // If parsing fails partway, the entries already added are kept but the sort below
                // is skipped.
                String json = StringUtils.readAsset(this, "json/countryCodes.json");
                JsonArray countryCodes = JsonParser.parseString(json).getAsJsonArray();

                countries = new ArrayList<>(countryCodes.size());

                for (int i = 0; i < countryCodes.size(); i++) {
                    JsonObject countryInfo = countryCodes.get(i).getAsJsonObject();
                    Country country = new Country(
                            JsonFormatter.getString(countryInfo, "iso", null),
                            JsonFormatter.getString(countryInfo, "name", null),
                            JsonFormatter.getString(countryInfo, "code", null),
                            JsonFormatter.getString(countryInfo, "pattern", null)
                    );

                    countries.add(country);
                }

                // String.compareTo is case-sensitive, so uppercase initials sort before lowercase
                // ones; an entry with a null name throws here, the error is logged and the list
                // stays in asset order.
                Collections.sort(countries, new Comparator<Country>() {
                    @Override
                    public int compare(Country country, Country country2) {
                        return country.toString().compareTo(country2.toString());
                    }
                });

            } catch (Throwable e) {
                DebugLog.logStackTrace("TG_SignIn", e);
            }

            // Guarantees a non-null list even when readAsset or parsing threw before the list was
            // created.
            if (countries == null) {
                countries = new ArrayList<>();
            }
        }

        // Inflate
        setContentView(R.layout.settings_act_telegram_auth);

        // Attempt to configure size of spinner dialog
        try {
            // Reads the private mPopup field by reflection; if the field is missing or is not a
            // ListPopupWindow, the error is logged and the popup keeps its default height.
            Spinner countryCodeSpinner = (Spinner) findViewById(R.id.settings_tgCountrySpinner);
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(countryCodeSpinner);

            // Limit popup height to two thirds of the screen
            popupWindow.setHeight(SystemUtils.getSize2(this, null).y * 2 / 3);
        } catch (Throwable e) {
            DebugLog.logStackTrace("TG_SignIn", e);
        }

        // Set toolbar title to app name
        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        if (toolbar != null) {
            ViewUtils.setupToolbar(this, toolbar, appMeta.getDisplayLabel(), true);
        }

        // Apply typefaces
        {
            // The light font goes on every view first, and the lines below override it on specific
            // views, so this call must come before them.
            View rootView = findViewById(android.R.id.content);
            TypefaceUtils.applyTypeface(rootView, AppResources.lightFont);

            TypefaceUtils.applyTypeface(findViewById(R.id.settings_tgSendCode), AppResources.boldFont);
            TypefaceUtils.applyTypeface(findViewById(R.id.settings_tgSignIn), AppResources.boldFont);

            TypefaceUtils.applyTypeface(findViewById(R.id.settings_tgResendPlain), AppResources.lightItalicFont);
            TypefaceUtils.applyTypeface(findViewById(R.id.settings_tgResendLink), AppResources.lightItalicFont);

            TypefaceUtils.applyTypeface(findViewById(R.id.settings_tgSendCodeErrorMsg), AppResources.lightItalicFont);

            // Make views tagged "TITLE" bold
            ViewUtils.visitViews(rootView, new ViewUtils.ViewVisitor() {
                @Override
                public void visit(View view) {
                    // Objects.equals also covers views without a tag, whose getTag returns null.
                    if (Objects.equals(view.getTag(), "TITLE")) {
                        TypefaceUtils.applyTypeface(view, AppResources.boldFont);
                    }
                }
            });
        }

        // Init from saved instance bundle or apply stage
        {
            // Restores only a session that had already sent a code; anything less starts again
            // from CONNECT.
            boolean restored = false;

            if (savedInstanceState != null) {
                // These locals shadow the fields of the same names, which are written only once
                // all values pass the check below.
                String currentIso = savedInstanceState.getString("currentIso", null),
                        phoneNumber = savedInstanceState.getString("phoneNumber", null),
                        displayNumber = savedInstanceState.getString("displayNumber", null),
                        sentCodeHash = savedInstanceState.getString("sentCodeHash", null),
                        stageName = savedInstanceState.getString("stage", null);

                Stage stage = null;
                try {
                    // valueOf throws on a null or unknown name, leaving stage null, so restoration
                    // is skipped.
                    stage = Stage.valueOf(stageName);
                } catch (Throwable e) {
                }

                // Validate that we got all needed info
                if (!TextUtils.isEmpty(currentIso) && !TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(displayNumber) && !TextUtils.isEmpty(sentCodeHash) && stage != null) {
                    this.currentIso = currentIso;
                    this.phoneNumber = phoneNumber;
                    this.displayNumber = displayNumber;
                    this.sentCodeHash = sentCodeHash;

                    // No receiver or task survives recreation, so a wait stage resumes at the stage before it
                    if (stage == Stage.SEND_CODE_WAIT) {
                        stage = Stage.SEND_CODE;
                    } else if (stage == Stage.SIGN_IN_WAIT) {
                        stage = Stage.SIGN_IN;
                    }
                    applyStage(stage); // calls showStage and populates view

                    restored = true;
                }
            }

            if (!restored) {
                applyStage(Stage.CONNECT);
            }
        }
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null fields are saved as null and then fail the emptiness check in onCreate; the enum's
        // toString is its name, which Stage.valueOf reads back.
        outState.putString("currentIso", currentIso);
        outState.putString("phoneNumber", phoneNumber);
        outState.putString("displayNumber", displayNumber);
        outState.putString("sentCodeHash", sentCodeHash);
        outState.putString("stage", stage.toString());

        super.onSaveInstanceState(outState);
    }

    /**
     * Registered only while the CONNECT stage is shown. A missing "success" extra counts as
     * failure, and both branches unregister the receiver afterwards.
     */
    private BroadcastReceiver authCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Success
                if (intent.getBooleanExtra("success", false)) {
                    applyStage(Stage.SEND_CODE);
                }

                // Fail
                else {
                    Toast.makeText(context, R.string.settings_telegram_authErrorToast, Toast.LENGTH_LONG).show();
                    DebugLog.logError("TG_SignIn", "failed to get run Telegram auth. Backing out of registration.");
                    // A failed connection leaves the screen with the RESULT_CANCELED set in
                    // onCreate.
                    getOnBackPressedDispatcher().onBackPressed();
                }

                // Unregister after complete
                App.broadcastManager.unregisterReceiver(this);
            } catch (Throwable e) {
                DebugLog.logStackTrace("TG_SignIn", e);
            }
        }
    };

    /**
     * Handles the result of a code request. The checks run in order: invalid number, password
     * protected, not registered, missing hash, then success; the first match wins.
     */
    private BroadcastReceiver sendCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Unregister after complete
                App.broadcastManager.unregisterReceiver(this);

                // Overwrites any earlier hash, even with null when the extra is absent.
                sentCodeHash = intent.getStringExtra("sentCodeHash");
                // Missing flags default to false, so an intent with no flags at all falls into the
                // not-registered branch.
                boolean phoneRegistered = intent.getBooleanExtra("phoneRegistered", false),
                        phoneNumberInvalid = intent.getBooleanExtra("phoneNumberInvalid", false),
                        phonePasswordProtected = intent.getBooleanExtra("phonePasswordProtected", false);

                // Only the password and missing-hash branches show this message, and nothing in
                // this handler hides it again.
                View errorMsg = findViewById(R.id.settings_tgSendCodeErrorMsg);

                // INVALID PHONE NUMBER FORMAT
                if (phoneNumberInvalid) {
                    Toast.makeText(context, R.string.settings_telegram_phoneNumberInvalidErrorToast, Toast.LENGTH_LONG).show();

                    // Put user back in "send code" stage to fix number
                    applyStage(Stage.SEND_CODE);
                }
                // PASSWORD PROTECTED
                else if (phonePasswordProtected) {
                    Toast.makeText(context, R.string.settings_telegram_phoneSendCodeErrorToast_short, Toast.LENGTH_LONG).show();
                    if (errorMsg != null) {
                        errorMsg.setVisibility(View.VISIBLE);
                    }

                    // Put user back in "send code" stage
                    applyStage(Stage.SEND_CODE);
                }

                // PHONE NOT REGISTERED
                else if (!phoneRegistered) {
                    Toast.makeText(context, R.string.settings_telegram_phoneNotRegisteredErrorToast, Toast.LENGTH_LONG).show();

                    // Put user back in "send code" stage to try a different number
                    applyStage(Stage.SEND_CODE);
                }

                // PHONE NUMBER VALIDATION SUCCESS
                else {

                    // No session hash
                    if (TextUtils.isEmpty(sentCodeHash)) {
                        Toast.makeText(context, R.string.settings_telegram_phoneSendCodeErrorToast, Toast.LENGTH_LONG).show();
                        if (errorMsg != null) {
                            errorMsg.setVisibility(View.VISIBLE);
                        }

                        // Put user back in "send code" stage to try send again
                        applyStage(Stage.SEND_CODE);
                    }

                    // OK, go to sign in screen
                    else {
                        applyStage(Stage.SIGN_IN);
                    }
                }
            } catch (Throwable e) {
                DebugLog.logStackTrace("TG_SignIn", e);
            }
        }
    };

    /**
     * Handles the result of submitting the code and unregisters itself before anything else, so
     * one submission produces one callback.
     */
    private BroadcastReceiver signInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Unregister after complete
                App.broadcastManager.unregisterReceiver(this);

                int userId = intent.getIntExtra("userId", -1);
                // codeInvalid defaults to true and userId to -1, so a reply without these extras
                // is treated as a wrong code.
                boolean codeInvalid = intent.getBooleanExtra("codeInvalid", true);

                if (codeInvalid || userId == -1) {
                    Toast.makeText(context, R.string.settings_telegram_codeInvalidAuthCodeErrorToast, Toast.LENGTH_LONG).show();

                    // Put user back in "sign in" stage to enter the code again
                    applyStage(Stage.SIGN_IN);
                } else {
                    Toast.makeText(context, R.string.settings_telegram_codeSignInSuccessToast, Toast.LENGTH_LONG).show();

                    // Uses the application context because the activity finishes right after; the
                    // serial executor runs this task after any other queued on it.
                    new TelegramCtrl.SyncTask(context.getApplicationContext()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                    // SUCCESS
                    SignInActivity.this.setResult(RESULT_OK);
                    finish();
                }
            } catch (Throwable e) {
                DebugLog.logStackTrace("TG_SignIn", e);
            }
        }
    };

    /**
     * Posting instead of calling showStage directly lets the current handler, receiver or
     * showStage pass return before the views are rebuilt.
     */
    private void applyStage(Stage stage) {
        this.stage = stage;
        App.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showStage();
            }
        });
    }

    /**
     * The three sections match connect, number entry and code entry; every case sets all three
     * visibilities so no earlier section stays shown.
     */
    private void showStage() {
        View stage1 = findViewById(R.id.settings_tgSignInSection1),
                stage2 = findViewById(R.id.settings_tgSignInSection2),
                stage3 = findViewById(R.id.settings_tgSignInSection3);

        switch (stage) {
            case CONNECT: {

                // Skip straight to entering the phone number when already connected
                if (TelegramUtils.isConnected(this)) {
                    applyStage(Stage.SEND_CODE);
                    return;
                }

                stage1.setVisibility(View.VISIBLE);
                stage2.setVisibility(View.GONE);
                stage3.setVisibility(View.GONE);

                // Registered before the task starts so the completion broadcast cannot arrive
                // before anything listens for it.
                App.broadcastManager.registerReceiver(authCompleteReceiver, new IntentFilter("tg_action_auth_complete"));
                new TelegramUtils.ConnectTask(this).execute();
            }
            break;

            case SEND_CODE: {

                stage1.setVisibility(View.GONE);
                stage2.setVisibility(View.VISIBLE);
                stage3.setVisibility(View.GONE);

                final Spinner countrySpinner = (Spinner) stage2.findViewById(R.id.settings_tgCountrySpinner);
                final EditText countryCode = (EditText) findViewById(R.id.settings_tgCountryCode),
                        phoneNumber = (EditText) findViewById(R.id.settings_tgPhoneNumber);
                final Button sendCode = (Button) stage2.findViewById(R.id.settings_tgSendCode);

                // Revert views
                ViewUtils.visitViews(stage2, new ViewUtils.ViewVisitor() {
                    @Override
                    public void visit(View view) {
                        view.setEnabled(true);
                    }
                });
                // After a SEND_CODE_WAIT pass this re-enables every view in the section and
                // restores the button label.
                sendCode.setText(R.string.settings_telegram_phoneBtnEnabled);

                // Stops here after a code was requested, so listeners and text watchers from the
                // first pass are not added twice; visitViews has already enabled the send button,
                // whatever the fields contain.
                if (!sendCodeAllowed) {
                    return;
                }

                // The adapter shares the sorted countries list, so spinner positions are indexes
                // into it.
                ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, android.R.layout.simple_spinner_item, countries);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                countrySpinner.setAdapter(adapter);
                countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Selecting a country replaces currentIso and overwrites the dial code
                        // field, including anything typed there; the auto-selection below goes
                        // through this listener too.
                        Country selected = countries.get(pos);
                        currentIso = selected.iso;
                        countryCode.setText("+" + selected.dialCode);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Try autoselect country
                Country autoSelectCountry = findCountryByIso(countries, currentIso);
                if (autoSelectCountry != null) {
                    // The formatting watcher is tied to the auto-selected country only and stays
                    // on the field when another country is chosen later.
                    countrySpinner.setSelection(countries.indexOf(autoSelectCountry));
                    phoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher(autoSelectCountry.iso));
                }

                // Show keyboard
                phoneNumber.requestFocus();
                phoneNumber.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Enables sending based only on the phone field; an empty dial code is
                        // caught by the click handler instead.
                        sendCode.setEnabled(!editable.toString().isEmpty());
                    }
                });
                phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The keyboard's Done action goes through performClick, so the same checks
                        // run as for a tap.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            sendCode.performClick();
                            return true;
                        }
                        return false;
                    }
                });

                // The button starts enabled only when both fields already hold text, e.g. after
                // the auto-selection filled the dial code and the number was kept.
                boolean initialEnableEnabled = !countryCode.getText().toString().isEmpty() && !phoneNumber.getText().toString().isEmpty();
                sendCode.setEnabled(initialEnableEnabled);
                sendCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reformat user-typed country code (remove anything that isn't a digit)
                        String userEnteredCountryCode = countryCode.getEditableText().toString();
                        // Strips everything but digits, e.g. "+1-" becomes "1"; the field is then
                        // rewritten as "+1".
                        userEnteredCountryCode = userEnteredCountryCode.replaceAll("[^\\d]", ""); // remove non-digits
                        if (TextUtils.isEmpty(userEnteredCountryCode)) {
                            Country autoSelectCountry = findCountryByIso(countries, currentIso);
                            // When no digits are left, the field is refilled with the current
                            // country's dial code, or "+1" when no country matches, and sending
                            // stops.
                            countryCode.setText(autoSelectCountry != null ? "+" + autoSelectCountry.dialCode : "+1");
                            Toast.makeText(SignInActivity.this, R.string.settings_telegram_phoneMissingCodeErrorToast, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        countryCode.setText("+" + userEnteredCountryCode);

                        String userEnteredPhoneNumber = phoneNumber.getEditableText().toString();
                        // E.g. "(555) 123-4567" becomes "5551234567", giving phoneNumber
                        // "15551234567" and displayNumber "+1 5551234567".
                        userEnteredPhoneNumber = userEnteredPhoneNumber.replaceAll("[^\\d]", ""); // remove non-digits
                        if (TextUtils.isEmpty(userEnteredPhoneNumber)) {
                            Toast.makeText(SignInActivity.this, R.string.settings_telegram_phoneMissingNumberErrorToast, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Both fields are set before the dialog is shown, so they hold the new
                        // number even when the user answers No.
                        SignInActivity.this.phoneNumber = userEnteredCountryCode + userEnteredPhoneNumber;
                        SignInActivity.this.displayNumber = "+" + userEnteredCountryCode + " " + userEnteredPhoneNumber;
                        new AlertDialog.Builder(SignInActivity.this, R.style.settings_alertDialogTheme)
                                .setTitle(R.string.settings_telegram_phoneNumberCheckTitle)
                                .setMessage(displayNumber)
                                .setNegativeButton(R.string.all_noButton, ViewUtils.dismissListener)
                                .setPositiveButton(R.string.all_yesButton, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Registered before the task starts so its broadcast is
                                        // not missed; the send button then locks through
                                        // SEND_CODE_WAIT until sendCodeReceiver picks the next
                                        // stage.
                                        App.broadcastManager.registerReceiver(sendCodeReceiver, new IntentFilter("tg_action_send_code_complete"));
                                        new TelegramUtils.SendCodeTask(getApplicationContext(), SignInActivity.this.phoneNumber, true).execute();

                                        sendCodeAllowed = false;
                                        applyStage(Stage.SEND_CODE_WAIT);
                                    }
                                })
                                .show();
                    }
                });
            }
            break;

            case SEND_CODE_WAIT: {

                stage1.setVisibility(View.GONE);
                stage2.setVisibility(View.VISIBLE);
                stage3.setVisibility(View.GONE);

                // Disables every view in the number section, send button included, while the code
                // request runs.
                ViewUtils.visitViews(stage2, new ViewUtils.ViewVisitor() {
                    @Override
                    public void visit(View view) {
                        view.setEnabled(false);
                    }
                });

                Button sendCode = (Button) stage2.findViewById(R.id.settings_tgSendCode);
                sendCode.setText(R.string.settings_telegram_phoneBtnDisabled);
            }
            break;

            case SIGN_IN: {

                stage1.setVisibility(View.GONE);
                stage2.setVisibility(View.GONE);
                stage3.setVisibility(View.VISIBLE);

                final TextView codeDesc = (TextView) findViewById(R.id.settings_tgAuthCodeDesc);
                final EditText authCode = (EditText) findViewById(R.id.settings_tgAuthCode);
                final Button signIn = (Button) stage3.findViewById(R.id.settings_tgSignIn);
                // Both resend views get the light italic font again each time this stage is shown.
                TextView resendPlain = (TextView) stage3.findViewById(R.id.settings_tgResendPlain),
                        resendLink = (TextView) stage3.findViewById(R.id.settings_tgResendLink);

                // Revert views
                ViewUtils.visitViews(stage3, new ViewUtils.ViewVisitor() {
                    @Override
                    public void visit(View view) {
                        view.setEnabled(true);
                    }
                });
                TypefaceUtils.applyTypeface(resendPlain, AppResources.lightItalicFont);
                TypefaceUtils.applyTypeface(resendLink, AppResources.lightItalicFont);
                signIn.setText(R.string.settings_telegram_codeSignInBtnEnabled);

                // displayNumber comes from the confirmed number or from the restored bundle.
                codeDesc.setText(getString(R.string.settings_telegram_codeDesc, displayNumber));

                // A new watcher and editor listener are added on every SIGN_IN pass, including
                // returns from a wrong code.
                authCode.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        signIn.setEnabled(!editable.toString().isEmpty());
                    }
                });
                authCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            signIn.performClick();
                            return true;
                        }
                        return false;
                    }
                });
                // The button starts enabled only when a code is already in the field.
                boolean initialEnableEnabled = !authCode.getText().toString().isEmpty();
                signIn.setEnabled(initialEnableEnabled);

                signIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimmed, so a code of only spaces counts as missing.
                        String code = authCode.getText().toString().trim();
                        if (TextUtils.isEmpty(code)) {
                            Toast.makeText(SignInActivity.this, R.string.settings_telegram_codeMissingAuthCodeErrorToast, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        App.broadcastManager.registerReceiver(signInReceiver, new IntentFilter("tg_action_sign_in_complete"));
                        // phoneNumber here is the digits-only field, since this case declares no
                        // local of that name, and sentCodeHash links the code to the earlier send.
                        new TelegramUtils.SignInTask(getApplicationContext(), phoneNumber, sentCodeHash, code).execute();
                        applyStage(Stage.SIGN_IN_WAIT);
                    }
                });

                // Clears the code and returns to number entry, where the number must be confirmed
                // again before a new code is sent.
                resendLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        authCode.setText("");
                        applyStage(Stage.SEND_CODE);
                    }
                });

            }
            break;
            case SIGN_IN_WAIT: {

                stage1.setVisibility(View.GONE);
                stage2.setVisibility(View.GONE);
                stage3.setVisibility(View.VISIBLE);

                // Disables every view in the code section while the sign-in task runs.
                ViewUtils.visitViews(stage3, new ViewUtils.ViewVisitor() {
                    @Override
                    public void visit(View view) {
                        view.setEnabled(false);
                    }
                });
                // The sign-in button keeps its disabled label until signInReceiver moves to
                // SIGN_IN or finishes the activity.
                Button sendCode = (Button) stage3.findViewById(R.id.settings_tgSignIn);
                sendCode.setText(R.string.settings_telegram_codeSignInBtnDisabled);
            }
            break;
        }
    }

    /**
     * Returns the first entry whose iso equals the given value exactly, so case must match; an
     * empty or null iso, or no match, gives null, and null entries are skipped.
     */
    private static Country findCountryByIso(List<Country> countries, String iso) {
        if (TextUtils.isEmpty(iso)) return null;

        for (int i = 0; i < countries.size(); i++) {
            Country country = countries.get(i);
            if (country != null && Objects.equals(country.iso, iso)) {
                return country;
            }
        }

        return null;
    }

}
