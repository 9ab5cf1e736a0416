/*
 * A plain mutable holder with public value and error fields and a toString that shows both.
 * Nothing in the class keeps the two fields consistent.
 */
package session;

/**
 * The outcome of a TelegramTask run: the last request phase's reply in value, or the failure in
 * error. Callers check error before using value.
 */
public class SessionResult {
    public Object value;
    public Throwable error;

    @Override
    public String toString() {
        return "SessionResult{value=" + value + ", error=" + error + "}";
    }
}
