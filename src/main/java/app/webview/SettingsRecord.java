/*
 * Decodes a view's settings from a WireBuffer in one fixed order. The constructor assigns every
 * field except debuggable's neighbours, which are read and dropped, so the field initializers only
 * matter before reading finishes.
 */
package app.webview;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class SettingsRecord {
    public boolean hasColor;
    public long parentId;
    public boolean zoomable;
    public boolean isNative;
    public List<String> scripts;
    public boolean autoplay;
    public long color;
    public long id = 0;
    public List<String> origins = CollectionsKt.emptyList();
    public String userAgentSuffix = "";
    public String options = "";
    public List<String> scriptFlags = CollectionsKt.emptyList();
    public String userAgent = "";
    public String viewName = "";
    public boolean debuggable;

    public SettingsRecord(WireBuffer src) {
        List emptyValues = CollectionsKt.emptyList();
        this.scripts = emptyValues;
        // The order of these reads is the wire layout; moving, adding or removing one read shifts
        // every field after it.
        this.id = src.readSint64();
        this.isNative = src.readBool();
        // Read and dropped so that color lines up.
        src.readBool();
        this.color = src.readSint64();
        this.hasColor = src.readBool();
        // origins, scripts and scriptFlags are three separate string lists read back to back.
        this.origins = src.readStringList();
        this.scripts = src.readStringList();
        this.scriptFlags = src.readStringList();
        this.userAgent = src.readString();
        this.userAgentSuffix = src.readString();
        this.debuggable = src.readBool();
        this.autoplay = src.readBool();
        // Read and dropped so that zoomable and later fields line up.
        src.readBool();
        this.zoomable = src.readBool();
        // parentId, viewName and options are the last three values in the record.
        this.parentId = src.readSint64();
        this.viewName = src.readString();
        this.options = src.readString();
    }
}
