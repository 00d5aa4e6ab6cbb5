/*
 * A checked exception that carries only the message given to it.
 */
package bridge;

/** An error raised by the Go side of a native module. */
public class GoException extends Exception {
    public GoException(String message) {
        super(message);
    }
}
