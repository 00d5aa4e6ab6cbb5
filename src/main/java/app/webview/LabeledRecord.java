package app.webview;

public final class LabeledRecord {
    public long id;
    public long timestamp;
    public String label;
    public boolean pinned;

    /**
     * Wire order is id, timestamp, label, pinned, and it must match the writer.
     */
    public LabeledRecord(WireBuffer binaryBuffer) {
        id = 0L;
        timestamp = 0L;
        label = "";
        pinned = false;

        id = binaryBuffer.readSint64();
        timestamp = binaryBuffer.readSint64();
        label = binaryBuffer.readString();
        pinned = binaryBuffer.readBool();
    }
}
