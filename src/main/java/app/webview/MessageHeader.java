package app.webview;

import java.util.List;

/**
 * Record read from a {@link WireBuffer}: a long, a skipped string, three strings, a list and two more longs.
 */
public final class MessageHeader {

    public String messageServiceOrigin;
    public String messageServiceMessage;
    public String messageServiceHeaders;
    public List messageServiceCookies;
    public long messageServiceWhen;
    public long messageServiceStart;
    public long messageServiceEnd;

    /**
     * Fields are read in wire order, and this order must match the writer exactly.
     */
    public MessageHeader(WireBuffer reader) {
        messageServiceWhen = 0L;
        messageServiceOrigin = "";
        messageServiceMessage = "";
        messageServiceHeaders = "";
        messageServiceCookies = kotlin.collections.CollectionsKt.emptyList();
        messageServiceStart = 0L;
        messageServiceEnd = 0L;

        messageServiceWhen = reader.readSint64();
        // Read only to move past this string; its value is dropped.
        reader.readString();
        messageServiceOrigin = reader.readString();
        messageServiceMessage = reader.readString();
        messageServiceHeaders = reader.readString();
        messageServiceCookies = reader.readStringList();
        messageServiceStart = reader.readSint64();
        messageServiceEnd = reader.readSint64();
    }
}
