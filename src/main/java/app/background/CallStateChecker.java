package app.background;

import org.apache.commons.lang3.ArrayUtils;
import app.core.AppResources;

public class CallStateChecker {
    private static long lastCallTime = -1;
    private static String callerPackage = "";
    private static String callerActivity = "";

    public static boolean isCallActive() {
        // Package-based check: callerPackage must be listed in AppResources.imageCaptureApps.
        boolean isCallActive = ArrayUtils.contains(AppResources.imageCaptureApps, callerPackage);

        // a Hangouts conversation or call activity also counts as an active call
        boolean isHangoutActive
                = callerPackage.equals("com.google.android.talk")
                && (callerActivity.equals(
                        "com.google.android.apps.hangouts.phone.ConversationActivity")
                    ||
                        callerActivity.equals(
                        "com.google.android.apps.hangouts.hangout.HangoutActivity")
                        || callerActivity.equals(
                        "com.google.android.apps.babel.hangout.HangoutActivity"));

        isCallActive = isCallActive || isHangoutActive;

        // within 2 seconds of the last call, always report an active call
        if (System.currentTimeMillis() - lastCallTime > 2000) return isCallActive;
        return true;
    }
}
