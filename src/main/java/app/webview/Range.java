/*
 * Holds a start and end pair of longs. The WireBuffer constructor reads start then end as sint64
 * for every kind, and the empty constructor leaves both at zero.
 */
package app.webview;

public final class Range {
    public long end;
    public long start;

    public Range(WireBuffer binaryBuffer, int kind) {
        switch (kind) {
            case 2:
                this.start = 0L;
                this.end = 0L;
                this.start = binaryBuffer.readSint64();
                this.end = binaryBuffer.readSint64();
                return;
            default:
                this.start = 0L;
                this.end = 0L;
                this.start = binaryBuffer.readSint64();
                this.end = binaryBuffer.readSint64();
                return;
        }
    }

    public Range() {
    }
}
