package app.compat;

import s3.a_2;

import app.util2.k_2;

public class SuppressCompat extends a_2 {
    private boolean isAtLeast(int _version) {
        Integer sdkInt = SdkVersionHolder.sdkInt;
        // An unknown SDK level, as on a plain JVM, counts as new enough, so addSuppressed is used
        // there too.
        return (sdkInt == null) || sdkInt >= _version;
    }

    @Override
    public void a(final Throwable cause, final Throwable exception) {
        k_2.d(cause, "cause");
        k_2.d(exception, "exception");

        if (isAtLeast(19)) {
            cause.addSuppressed(exception);
        }
        else {
            super.a(cause, exception);
        }
    }

    private static final class SdkVersionHolder {
        public static final SdkVersionHolder INSTANCE = new SdkVersionHolder();
        public static final Integer sdkInt;

        static {
            Integer number = null;

            try {
                Class<?> buildClass = Class.forName("android.os.Build$VERSION");
                Object fieldValue = buildClass.getField("SDK_INT").get((Object)null);
                Integer valueInt = (fieldValue instanceof Integer) ? (Integer)fieldValue : (Integer)null;
                number = valueInt;                
            }
            catch (Throwable ignored) {
                // Not running on Android: leave the SDK level unknown
            }

            // A missing, non-Integer, zero or negative SDK_INT is stored as null, which isAtLeast
            // reads as "unknown".
            sdkInt = number != null && number > 0 ? number : null;
        }
    }
}
