package app.webview;

public final class NamedRecord {

    public long callId;

    public String tag;

    public String title;

    public String text;

    public String subtext;

    public String group;

    public boolean silent;

    /**
     * Read in wire order: callId, then tag, title, text, subtext and group as strings, then the
     * silent flag.
     */
    public NamedRecord(WireBuffer binaryBuffer) {
        callId = 0L;
        tag = "";
        title = "";
        text = "";
        subtext = "";
        group = "";
        silent = false;

        this.callId = binaryBuffer.readSint64();
        this.tag = binaryBuffer.readString();
        this.title = binaryBuffer.readString();
        this.text = binaryBuffer.readString();
        this.subtext = binaryBuffer.readString();
        this.group = binaryBuffer.readString();
        this.silent = binaryBuffer.readBool();
    }
}
