/*
 * Decodes a start time, an end time and a payload from a WireBuffer, in that order. Index 1 reads
 * the payload as one string and any other index as a string list, so the runtime type of data
 * depends on index.
 */
package app.webview;

public final class RangeRecord {
    public final Object data;
    public final long endTime;
    public final long startTime;

    public RangeRecord(WireBuffer src, int index) {
        switch (index) {
            case 1:
                this.startTime = src.readSint64();
                this.endTime = src.readSint64();
                this.data = src.readString();
                break;
            default:
                this.startTime = src.readSint64();
                this.endTime = src.readSint64();
                this.data = src.readStringList();
                break;
        }
    }
}
