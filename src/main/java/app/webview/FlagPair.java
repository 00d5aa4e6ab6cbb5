/*
 * Holds two booleans and writes them to a WireBuffer, first then second, untagged.
 */
package app.webview;

public final class FlagPair {
    public boolean first;
    public boolean second;

    public final void write(WireBuffer binaryBuffer) {
        binaryBuffer.writeBool(this.first);
        binaryBuffer.writeBool(this.second);
    }
}
