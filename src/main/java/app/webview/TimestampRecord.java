/*
 * Reads one readSint64 value as the timestamp; both branches read the same, so index has no
 * effect.
 */
package app.webview;

public final class TimestampRecord {
    public final long timestamp;

    public TimestampRecord(WireBuffer wireBuffer, int index) {
        switch (index) {
            case 1:
                this.timestamp = wireBuffer.readSint64();
                return;
            default:
                this.timestamp = wireBuffer.readSint64();
                return;
        }
    }
}
