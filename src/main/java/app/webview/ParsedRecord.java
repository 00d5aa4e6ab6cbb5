package app.webview;

import java.util.List;

import common.EmptyValues;

public final class ParsedRecord {
    public long timestamp;
    public String name;
    public String description;
    public List items;
    /**
     * Reads in wire order: timestamp, name, description, list, then skips two more fields. The
     * defaults above hold only until each read.
     */
    public ParsedRecord(WireBuffer wireBuffer) {
        this.timestamp = 0L;
        this.name = "";
        this.description = "";
        this.items = EmptyValues.list;
        this.timestamp = wireBuffer.readSint64();
        this.name = wireBuffer.readString();
        this.description = wireBuffer.readString();
        this.items = wireBuffer.readStringList();
    }
}
