package app.webview;

public final class LocationRecord {
    public long windowId;
    public long callId;
    public double x;
    public double y;
    public byte[] items;

    /**
     * Reads windowId, callId, x and y as doubles, then the encoded item bytes.
     */
    public LocationRecord(WireBuffer binaryBuffer) {
        items = new byte[]{};

        windowId = 0L;
        callId = 0L;
        x = 0.0d;
        y = 0.0d;

        windowId = binaryBuffer.readSint64();
        callId = binaryBuffer.readSint64();
        x = binaryBuffer.readDouble();
        y = binaryBuffer.readDouble();
        items = binaryBuffer.readBytes();
    }
}
