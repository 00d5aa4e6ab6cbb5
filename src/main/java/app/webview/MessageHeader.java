package app.webview;

import java.util.List;

/**
 * Record read from a {@link WireBuffer}: a long, a skipped string, three strings, a list and two more longs.
 */
public final class MessageHeader {

    public String title;
    public String message;
    public String detail;
    public List<String> buttons;
    public long callId;
    public long defaultIndex;
    public long cancelIndex;

    /**
     * Fields are read in wire order, and this order must match the writer exactly.
     */
    public MessageHeader(WireBuffer reader) {
        callId = 0L;
        title = "";
        message = "";
        detail = "";
        buttons = kotlin.collections.CollectionsKt.emptyList();
        defaultIndex = 0L;
        cancelIndex = 0L;

        callId = reader.readSint64();
        // Read only to move past this string; its value is dropped.
        reader.readString();
        title = reader.readString();
        message = reader.readString();
        detail = reader.readString();
        buttons = reader.readStringList();
        defaultIndex = reader.readSint64();
        cancelIndex = reader.readSint64();
    }
}
