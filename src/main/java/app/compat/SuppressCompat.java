/*
 * Adds one throwable to another's suppressed list. On Android devices below SDK 19 it hands the
 * call to the Kotlin base implementation, and everywhere else it calls Throwable.addSuppressed
 * directly. The SDK level is read once through reflection in a lazily initialised holder class.
 */
package app.compat;

import kotlin.internal.PlatformImplementations;

import kotlin.jvm.internal.Intrinsics;

public class SuppressCompat extends PlatformImplementations {
    /**
     * An unknown SDK level (null) counts as new enough, so off Android the direct JDK call is
     * always used.
     */
    private boolean isAtLeast(int _version) {
        Integer sdkInt = SdkVersionHolder.sdkInt;
        return (sdkInt == null) || sdkInt >= _version;
    }

    @Override
    public void addSuppressed(final Throwable cause, final Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");

        // For example, SDK 18 goes to super while SDK 19 or later calls the method on the
        // throwable itself.
        if (isAtLeast(19)) {
            cause.addSuppressed(exception);
        }
        else {
            super.addSuppressed(cause, exception);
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
                // A missing class or field throws and lands in the catch. A non-Integer value
                // becomes null.
                Integer valueInt = (fieldValue instanceof Integer) ? (Integer)fieldValue : (Integer)null;
                number = valueInt;                
            }
            catch (Throwable ignored) {
                // Not running on Android: leave the SDK level unknown
            }

            // Zero or negative readings are treated as unknown, the same as off Android.
            sdkInt = number != null && number > 0 ? number : null;
        }
    }
}
