package app.webview;

import common.EmptyValues;

import java.util.List;

public final class SettingsRecord {
    public boolean active;
    public long deadline;
    public boolean dirty;
    public boolean enabled;
    public List extras;
    public boolean locked;
    public long offset;
    public long sessionKey = 0;
    public List items = EmptyValues.INSTANCE;
    public String subtitle = "";
    public String text = "";
    public List tags = EmptyValues.INSTANCE;
    public String title = "";
    public String url = "";
    public boolean visible;

    /**
     * Fields are read in a fixed wire order, so reordering these reads shifts every value after
     * them.
     */
    public SettingsRecord(WireBuffer src) {
        EmptyValues emptyValues = EmptyValues.INSTANCE;
        this.extras = emptyValues;
        this.sessionKey = src.readSint64();
        this.enabled = src.readBool();
        // Read and dropped so that offset lines up.
        src.readBool();
        this.offset = src.readSint64();
        this.active = src.readBool();
        this.items = src.readStringList();
        this.extras = src.readStringList();
        this.tags = src.readStringList();
        this.title = src.readString();
        this.subtitle = src.readString();
        this.visible = src.readBool();
        this.locked = src.readBool();
        // Read and dropped so that dirty and later fields line up.
        src.readBool();
        this.dirty = src.readBool();
        this.deadline = src.readSint64();
        this.url = src.readString();
        this.text = src.readString();
    }
}
