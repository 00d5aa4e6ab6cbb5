/*
 * Checked, so callers must catch or declare it; it carries only a message.
 */
package bridge;

/** An operation that a native module doesn't support. */
public class UnsupportedException extends Exception {
    public UnsupportedException(String message) {
        super(message);
    }
}
