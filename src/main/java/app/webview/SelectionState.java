/*
 * Decodes a call id, two booleans and a list of extension strings from a WireBuffer.
 */
package app.webview;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class SelectionState {
    public List<String> extensions;

    public long callId;

    public boolean directory;

    public boolean multiple;

    /**
     * Wire order differs from field order: callId, directory, multiple, then the extension list.
     */
    public SelectionState(WireBuffer binaryBuffer) {
        // Every field gets a default first, so each holds a value before the reads replace it.
        extensions = CollectionsKt.emptyList();

        callId = 0L;
        directory = false;
        multiple = false;

        callId = binaryBuffer.readSint64();
        directory = binaryBuffer.readBool();
        multiple = binaryBuffer.readBool();
        extensions = binaryBuffer.readStringList();
    }
}
