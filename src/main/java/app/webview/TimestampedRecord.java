/*
 * Decodes a timestamp followed by a label and a value. With index 1 both are string lists and a
 * middle list is skipped. Otherwise both are single strings.
 */
package app.webview;

public final class TimestampedRecord {
    public final Object label;
    public final long timestamp;
    public final Object value;

    public TimestampedRecord(WireBuffer src, int index) {
        switch (index) {
            case 1:
                this.timestamp = src.readSint64();
                this.label = src.readStringList();
                // Read only to move past it, so value gets the next list.
                src.readStringList();
                this.value = src.readStringList();
                break;
            default:
                this.timestamp = src.readSint64();
                this.label = src.readString();
                this.value = src.readString();
                break;
        }
    }
}
