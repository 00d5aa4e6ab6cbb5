package app.webview;

/** Settings written to a {@link WireBuffer} in a fixed order, with an always-false flag after {@link #reduceMotion}. */
public final class ConfigRecord {

    public boolean dark;
    public long accentColor;
    public boolean reduceMotion;
    public double fontScale;
    public boolean highContrast;

    /**
     * The wire order differs from the declaration order: fontScale is written last, after highContrast. The
     * reader must follow this order.
     */
    public final void writeTo(WireBuffer b) {
        b.writeBool(this.dark);
        b.writeSint64(this.accentColor);
        b.writeBool(this.reduceMotion);
        b.writeBool(false);
        b.writeBool(this.highContrast);
        b.writeDouble(this.fontScale);
    }
}
