/*
 * Checked exception that carries only a message string.
 */
package app.webview;

public final class BridgeException extends Exception {

  public BridgeException(String message) {
    super(message);
  }
}
