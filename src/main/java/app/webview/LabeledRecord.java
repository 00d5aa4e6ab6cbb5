package app.webview;

public final class LabeledRecord {
    public long parentId;
    public long childId;
    public String title;
    public boolean animated;

    /**
     * Wire order is parentId, childId, title, animated, and it must match the writer.
     */
    public LabeledRecord(WireBuffer binaryBuffer) {
        parentId = 0L;
        childId = 0L;
        title = "";
        animated = false;

        parentId = binaryBuffer.readSint64();
        childId = binaryBuffer.readSint64();
        title = binaryBuffer.readString();
        animated = binaryBuffer.readBool();
    }
}
