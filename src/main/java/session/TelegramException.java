/*
 * An exception made of a cause and a message plus a growing list of attached objects. addData
 * returns this so calls can be chained, and getDebugData returns a new array of the objects.
 */
package session;

import java.util.ArrayList;
import java.util.List;

/**
 * A failed Telegram sync step, wrapping the protocol error that caused it together with the data
 * that was being handled, for DebugLog.dumpDebugData.
 */
public class TelegramException extends Exception {
    private final List<Object> data = new ArrayList<>();

    public TelegramException(Throwable cause, String message) {
        super(message, cause);
    }

    public TelegramException addData(Object item) {
        data.add(item);
        return this;
    }

    public Object[] getDebugData() {
        return data.toArray();
    }
}
