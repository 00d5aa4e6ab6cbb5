package app.webview;

/** Settings written to a {@link WireBuffer} in a fixed order, with an always-false flag after {@link #visible}. */
public final class ConfigRecord {

    public boolean enabled;
    public long timeoutMs;
    public boolean visible;
    public double scale;
    public boolean locked;

    /**
     * The wire order differs from the declaration order: scale is written last, after locked. The
     * reader must follow this order.
     */
    public final void writeTo(WireBuffer b) {
        b.writeBool(this.enabled);
        b.writeSint64(this.timeoutMs);
        b.writeBool(this.visible);
        b.writeBool(false);
        b.writeBool(this.locked);
        b.writeDouble(this.scale);
    }
}
