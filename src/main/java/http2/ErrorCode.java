/*
 * Defines fourteen error codes, each paired with a fixed integer from 0 to 13, plus a companion
 * holder whose fromCode maps an integer back to its constant.
 */
package http2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum ErrorCode {
    NO_ERROR(0), 
    PROTOCOL_ERROR(1), 
    INTERNAL_ERROR(2), 
    FLOW_CONTROL_ERROR(3), 
    SETTINGS_TIMEOUT(4), 
    STREAM_CLOSED(5), 
    FRAME_SIZE_ERROR(6), 
    REFUSED_STREAM(7), 
    CANCEL(8), 
    COMPRESSION_ERROR(9), 
    CONNECT_ERROR(10), 
    ENHANCE_YOUR_CALM(11), 
    INADEQUATE_SECURITY(12), 
    HTTP_1_1_REQUIRED(13);
    /**
     * Single shared instance, created in the static block below.
     */
    public static final Companion Companion;
    private final int code;

    public final int getCode() {
        return this.code;
    }

    ErrorCode(int code) {
        this.code = code;
    }

    static {
        Companion = new Companion(null);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; this only forwards to the private constructor, and the
         * static block calls it with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Returns the constant with the given numeric code, or null if none matches.
        public final ErrorCode fromCode(int code) {
            // A linear scan over all constants; for example 8 returns CANCEL, while 14 or -1
            // returns null.
            ErrorCode[] errorCodes = ErrorCode.values();
            for (int i = 0; i < errorCodes.length; i++) {
                ErrorCode errorCode = errorCodes[i];
                if (errorCode.getCode() == code) {
                    return errorCode;
                }
            }
            return null;
        }
    }
}
