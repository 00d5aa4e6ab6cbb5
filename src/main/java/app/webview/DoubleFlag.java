package app.webview;

public final class DoubleFlag {
    public boolean powerSave;
    public boolean charging;
    public double level;

    /**
     * Wire order is level, charging, powerSave, which puts the booleans in the reverse of their field
     * order.
     */
    public final void write(WireBuffer binaryBuffer) {
        binaryBuffer.writeDouble(this.level);
        binaryBuffer.writeBool(this.charging);
        binaryBuffer.writeBool(this.powerSave);
    }
}
