package app.webview;

public final class DoubleFlag {
    public boolean enabled;
    public boolean flag;
    public double value;

    /**
     * Wire order is value, flag, enabled, which puts the booleans in the reverse of their field
     * order.
     */
    public final void write(WireBuffer binaryBuffer) {
        binaryBuffer.writeDouble(this.value);
        binaryBuffer.writeBool(this.flag);
        binaryBuffer.writeBool(this.enabled);
    }
}
