/*
 * Keeps a single ClientSession in a JSON file and offers status checks plus three AsyncTasks for
 * the sign-in steps: ConnectTask makes the auth key, SendCodeTask asks for a code, and SignInTask
 * submits it. Each task goes through run, which loads the session, executes a list of TelegramTask
 * phases on it and saves it back, so each step builds on what the previous one stored. Results
 * reach the UI only as local broadcasts sent from onPostExecute, and the callers pick them up by
 * action name. The data centre address comes from a preference, with a default.
 */
package ninja.sesame.app.edge.apps.telegram;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.core.App;
import app.util.PrefsUtils;
import ninja.sesame.app.edge.apps.telegram.api.TelegramTask;
import ninja.sesame.app.edge.apps.telegram.api.TgJson;
import ninja.sesame.app.edge.apps.telegram.schema.TL;
import session.ClientSession;
import session.SessionResult;

/**
 * The stored Telegram state (telegram_authKey.json) and the sign-in steps SignInActivity runs.
 * Each step is a task that runs its phases, saves the session and sends its completion broadcast.
 */
public class TelegramUtils {
    static final String AUTH_FILE = "telegram_authKey.json";

    /**
     * The data centre a new session starts from, "host:port". It points at this machine unless
     * set otherwise.
     */
    public static final String PREF_DATA_CENTER = "telegram_dataCenter";
    public static final String DEFAULT_DATA_CENTER = "127.0.0.1:4430";
    /**
     * The data centre's RSA public key, "modulus:exponent" in hex, accepted in the key exchange
     * beside the built-in keys.
     */
    public static final String PREF_SERVER_KEY = "telegram_serverKey";

    /**
     * Splits at the last colon: "host:443" gives {"host", "443"}; any earlier colons stay in the
     * host part.
     */
    public static String[] getDataCenterAddress(Context context) {
        String address = PrefsUtils.getString2(context, PREF_DATA_CENTER, DEFAULT_DATA_CENTER);
        int colon = address.lastIndexOf(':');
        return new String[] {address.substring(0, colon), address.substring(colon + 1)};
    }

    /**
     * True once an auth key has been made with a data centre.
     */
    public static boolean isConnected(Context context) {
        // A missing file counts as not connected, and the load is only reached when the file
        // exists.
        return context.getFileStreamPath(AUTH_FILE).exists() && TgJson.load(context, AUTH_FILE).secret != null;
    }

    /**
     * True once a user has signed in with the stored key.
     */
    public static boolean isSignedIn(Context context) {
        if (!context.getFileStreamPath(AUTH_FILE).exists()) {
            return false;
        }
        ClientSession session = TgJson.load(context, AUTH_FILE);
        // A stored userId of -1 means a key exists but no user has signed in.
        return session.secret != null && session.userId != -1;
    }

    /**
     * The session is saved after every execute that returns, whether the result holds an error or
     * not, so the next task starts from whatever the phases left in it.
     */
    private static SessionResult run(Context context, TelegramTask.TelegramPhase[] phases, Object... params) {
        ClientSession session = TgJson.load(context, AUTH_FILE);
        SessionResult result = TelegramTask.execute(session, phases, params);
        TgJson.save(context, AUTH_FILE, session);
        return result;
    }

    private static boolean errorNames(SessionResult result, String errorMessage) {
        // String.valueOf keeps a null message from throwing; it becomes "null" and matches
        // nothing.
        return result.error != null && String.valueOf(result.error.getMessage()).contains(errorMessage);
    }

    /**
     * Makes the auth key; broadcasts tg_action_auth_complete{success}.
     */
    public static class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        @SuppressLint("StaticFieldLeak")
        private final Context context;

        public ConnectTask(Context context) {
            // Only the application context is kept, so the task does not hold an activity after it
            // goes away.
            this.context = context.getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SessionResult result = run(context, TelegramTask.initPhases);
            return result.error == null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            App.broadcastManager.sendBroadcast(new Intent("tg_action_auth_complete").putExtra("success", success));
        }
    }

    /**
     * Asks for a sign-in code; broadcasts tg_action_send_code_complete{sentCodeHash,
     * phoneRegistered, phoneNumberInvalid, phonePasswordProtected}.
     */
    public static class SendCodeTask extends AsyncTask<Void, Void, Intent> {
        @SuppressLint("StaticFieldLeak")
        private final Context context;
        private final String phoneNumber;
        private final boolean useTelegramApp;

        public SendCodeTask(Context context, String phoneNumber, boolean useTelegramApp) {
            this.context = context.getApplicationContext();
            this.phoneNumber = phoneNumber;
            this.useTelegramApp = useTelegramApp;
        }

        @Override
        protected Intent doInBackground(Void... params) {
            SessionResult result = run(context, TelegramTask.sendCodePhases, phoneNumber, useTelegramApp);
            Intent intent = new Intent("tg_action_send_code_complete");
            // The three reply shapes carry the same hash and registration flag; only the first two
            // also report a password.
            if (result.value instanceof TL.AuthSentCode) {
                TL.AuthSentCode sent = (TL.AuthSentCode) result.value;
                intent.putExtra("sentCodeHash", sent.phoneCodeHash).putExtra("phoneRegistered", sent.phoneRegistered)
                        .putExtra("phonePasswordProtected", sent.isPassword);
            } else if (result.value instanceof TL.AuthSentAppCode) {
                TL.AuthSentAppCode sent = (TL.AuthSentAppCode) result.value;
                intent.putExtra("sentCodeHash", sent.phoneCodeHash).putExtra("phoneRegistered", sent.phoneRegistered)
                        .putExtra("phonePasswordProtected", sent.isPassword);
            } else if (result.value instanceof TL.AuthSentCodeSimple) {
                TL.AuthSentCodeSimple sent = (TL.AuthSentCodeSimple) result.value;
                intent.putExtra("sentCodeHash", sent.phoneCodeHash).putExtra("phoneRegistered", sent.phoneRegistered);
            }
            // phoneNumberInvalid is always set, false when there was no error or another error.
            intent.putExtra("phoneNumberInvalid", errorNames(result, "PHONE_NUMBER_INVALID"));
            // A SESSION_PASSWORD_NEEDED error sets the password flag to true, whatever any reply
            // set before.
            if (errorNames(result, "SESSION_PASSWORD_NEEDED")) {
                intent.putExtra("phonePasswordProtected", true);
            }
            return intent;
        }

        @Override
        protected void onPostExecute(Intent intent) {
            App.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Signs in with the code; broadcasts tg_action_sign_in_complete{userId, codeInvalid}.
     */
    public static class SignInTask extends AsyncTask<Void, Void, Intent> {
        @SuppressLint("StaticFieldLeak")
        private final Context context;
        private final String phoneNumber, phoneCodeHash, phoneCode;

        public SignInTask(Context context, String phoneNumber, String phoneCodeHash, String phoneCode) {
            this.context = context.getApplicationContext();
            this.phoneNumber = phoneNumber;
            this.phoneCodeHash = phoneCodeHash;
            this.phoneCode = phoneCode;
        }

        @Override
        protected Intent doInBackground(Void... params) {
            SessionResult result = run(context, TelegramTask.signInPhases, phoneNumber, phoneCodeHash, phoneCode);
            // The session is read again from the file run just saved, to get the userId the
            // sign-in phases stored.
            ClientSession session = TgJson.load(context, AUTH_FILE);
            return new Intent("tg_action_sign_in_complete")
                    .putExtra("userId", result.error == null ? session.userId : -1)
                    .putExtra("codeInvalid", result.error != null);
        }

        @Override
        protected void onPostExecute(Intent intent) {
            App.broadcastManager.sendBroadcast(intent);
        }
    }
}
