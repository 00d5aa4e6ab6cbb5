package app.webview;

public final class TimedBlob {
    public long id;
    public long timestamp;
    public String key;
    public byte[] data;

    /**
     * Reads id, timestamp, key, one discarded string, then the bytes. The skipped read keeps the
     * bytes aligned.
     */
    public TimedBlob(WireBuffer binaryBuffer) {
        data = new byte[]{};

        id = 0L;
        timestamp = 0L;
        key = "";

        id = binaryBuffer.readSint64();
        timestamp = binaryBuffer.readSint64();
        key = binaryBuffer.readString();
        // this field is read and skipped
        binaryBuffer.readString();
        data = binaryBuffer.readBytes();
    }

}
