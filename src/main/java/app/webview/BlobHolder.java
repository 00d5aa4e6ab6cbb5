/*
 * Holds one byte array and has no serialization or other behavior.
 */
package app.webview;

public final class BlobHolder {
    public byte[] data;
}
