package app.webview;

import java.util.List;

import kotlin.collections.CollectionsKt;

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
        this.paths = CollectionsKt.emptyList();
        this.id = wireBuffer.readSint64();
        this.title = wireBuffer.readString();
        this.text = wireBuffer.readString();
        this.paths = wireBuffer.readStringList();
    }
}
