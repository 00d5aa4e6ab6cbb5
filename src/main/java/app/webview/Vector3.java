/*
 * Holds three doubles and writes them to a WireBuffer in X, Y, Z order.
 */
package app.webview;

public final class Vector3 {
    public double offsetX;
    public double offsetY;
    public double offsetZ;

    public final void writeTo(WireBuffer buffer) {
        buffer.writeDouble(this.offsetX);
        buffer.writeDouble(this.offsetY);
        buffer.writeDouble(this.offsetZ);
    }
}
