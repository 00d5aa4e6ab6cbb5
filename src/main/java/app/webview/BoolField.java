/*
 * Wraps one boolean and writes it to a WireBuffer as a single bool.
 */
package app.webview;

public final class BoolField {
    public boolean flag;

    public final void write(WireBuffer binaryBuffer) {
        binaryBuffer.writeBool(this.flag);
    }
}
