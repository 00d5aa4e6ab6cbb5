package app.webview;

public final class NamedRecord {

    public long timestamp;

    public String name;

    public String title;

    public String path;

    public String host;

    public String token;

    public boolean enabled;

    /**
     * Read in wire order: timestamp, then name, title, path, host and token as strings, then the
     * enabled flag.
     */
    public NamedRecord(WireBuffer binaryBuffer) {
        timestamp = 0L;
        name = "";
        title = "";
        path = "";
        host = "";
        token = "";
        enabled = false;

        this.timestamp = binaryBuffer.readSint64();
        this.name = binaryBuffer.readString();
        this.title = binaryBuffer.readString();
        this.path = binaryBuffer.readString();
        this.host = binaryBuffer.readString();
        this.token = binaryBuffer.readString();
        this.enabled = binaryBuffer.readBool();
    }
}
