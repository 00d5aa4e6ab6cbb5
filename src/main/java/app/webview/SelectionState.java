package app.webview;

import java.util.List;

import common.EmptyValues;

public final class SelectionState {
    public List items;

    public long id;

    public boolean visible;

    public boolean selected;

    /**
     * Wire order differs from field order: id, visible, selected, then the item list.
     */
    public SelectionState(WireBuffer binaryBuffer) {
        items = EmptyValues.instance;

        id = 0L;
        visible = false;
        selected = false;

        id = binaryBuffer.readSint64();
        visible = binaryBuffer.readBool();
        selected = binaryBuffer.readBool();
        items = binaryBuffer.readStringList();
    }
}
