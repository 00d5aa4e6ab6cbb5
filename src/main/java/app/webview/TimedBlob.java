package app.webview;

public final class TimedBlob {
    public long windowId;
    public long tabsId;
    public String title;
    public byte[] icon;

    /**
     * Reads windowId, tabsId, title, one discarded string, then the icon bytes. The skipped read keeps the
     * bytes aligned.
     */
    public TimedBlob(WireBuffer binaryBuffer) {
        icon = new byte[]{};

        windowId = 0L;
        tabsId = 0L;
        title = "";

        windowId = binaryBuffer.readSint64();
        tabsId = binaryBuffer.readSint64();
        title = binaryBuffer.readString();
        // this field is read and skipped
        binaryBuffer.readString();
        icon = binaryBuffer.readBytes();
    }

}
