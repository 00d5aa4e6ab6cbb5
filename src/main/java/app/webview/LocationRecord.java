package app.webview;

public final class LocationRecord {
    public long id;
    public long timestamp;
    public double latitude;
    public double longitude;
    public byte[] payload;

    /**
     * Reads id, timestamp, latitude and longitude as doubles, then the payload bytes.
     */
    public LocationRecord(WireBuffer binaryBuffer) {
        payload = new byte[]{};

        id = 0L;
        timestamp = 0L;
        latitude = 0.0d;
        longitude = 0.0d;

        id = binaryBuffer.readSint64();
        timestamp = binaryBuffer.readSint64();
        latitude = binaryBuffer.readDouble();
        longitude = binaryBuffer.readDouble();
        payload = binaryBuffer.readBytes();
    }
}
