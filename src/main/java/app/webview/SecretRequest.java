/*
 * Reads two strings from the buffer in order, service first and account second, advancing it past
 * both.
 */
package app.webview;

/** Host 0x31: the service and account that a secret is stored under. */
public final class SecretRequest {
    public final String service;
    public final String account;

    public SecretRequest(WireBuffer buffer) {
        this.service = buffer.readString();
        this.account = buffer.readString();
    }
}
