/*
 * Authorization handler that runs the login inside a dialog. start builds and shows a new dialog
 * for the request. The completion listener is kept in a field so that it reaches the dialog
 * whether it is set before or after start. stop closes the dialog and forgets it.
 */
package app.login;

import android.app.Activity;
import android.util.Log;

import com.spotify.sdk.android.auth.AuthorizationHandler;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.webview.LoginDialog;

public class SpotifyAuthLauncher implements AuthorizationHandler {

    private static String TAG = "b";

    private OnCompleteListener callback;
    private LoginDialog loginDialog;

    public SpotifyAuthLauncher() { }

    @Override
    public boolean start(Activity activity, AuthorizationRequest request) {
        Log.d(TAG, "start");

        loginDialog = new LoginDialog(activity, request);
        // Passes the stored listener, which is null if none was set yet.
        loginDialog.setOnCompleteListener(callback);
        loginDialog.show();
        return true;
    }

    @Override
    public void setOnCompleteListener(OnCompleteListener callback) {
        this.callback = callback;

        if(loginDialog != null) {
            loginDialog.setOnCompleteListener(callback);
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        if(loginDialog != null) {
            loginDialog.close();
            // Clearing the field makes a second stop do nothing and keeps later listener updates
            // off the closed dialog.
            loginDialog = null;
        }
    }
}
