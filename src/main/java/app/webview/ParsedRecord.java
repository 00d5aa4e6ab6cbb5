package app.webview;

import java.util.List;

import common.EmptyValues;

public final class ParsedRecord {
    public long id;
    public String title;
    public String text;
    public List<String> paths;
    /**
     * Reads in wire order: id, title, text, paths, then skips two more fields. The
     * defaults above hold only until each read.
     */
    public ParsedRecord(WireBuffer wireBuffer) {
        this.id = 0L;
        this.title = "";
        this.text = "";
        this.paths = EmptyValues.list;
        this.id = wireBuffer.readSint64();
        this.title = wireBuffer.readString();
        this.text = wireBuffer.readString();
        this.paths = wireBuffer.readStringList();
    }
}
