/*
 * Holds app, storage path, locale and device values and serializes them into a WireBuffer as one
 * untagged sequence: eight strings, a string list, one string, two sint64 values, three strings
 * and two booleans. write is the only behavior, and it reads the fields without checking them.
 */
package app.webview;

import java.util.List;

public final class AppInfo {
    /**
     * Raw List handed to writeStringList, so its elements must be strings for the write to
     * succeed.
     */
    public List locales;

    public String appName;

    public String versionName;

    public String packageName;

    public String filesDir;

    public String cacheDir;

    public String tempDir;

    public String externalDir;

    public String resourcesDir;

    public String locale;

    /**
     * firstDayOfWeek and hourCycle are kept as longs and go to the wire through writeSint64.
     */
    public long firstDayOfWeek;

    public long hourCycle;

    public String osName;

    public String osVersion;

    public String model;

    public boolean ready;

    public boolean background;

    /**
     * Write order differs from declaration order: locales come after resourcesDir and before locale. No
     * field tags are written, so a reader must follow this order exactly.
     */
    public final void write(WireBuffer binaryBuffer) {
        binaryBuffer.writeString(this.appName);
        binaryBuffer.writeString(this.versionName);
        binaryBuffer.writeString(this.packageName);
        binaryBuffer.writeString(this.filesDir);
        binaryBuffer.writeString(this.cacheDir);
        binaryBuffer.writeString(this.tempDir);
        binaryBuffer.writeString(this.externalDir);
        binaryBuffer.writeString(this.resourcesDir);
        binaryBuffer.writeStringList(this.locales);
        binaryBuffer.writeString(this.locale);
        binaryBuffer.writeSint64(this.firstDayOfWeek);
        binaryBuffer.writeSint64(this.hourCycle);
        binaryBuffer.writeString(this.osName);
        binaryBuffer.writeString(this.osVersion);
        binaryBuffer.writeString(this.model);
        binaryBuffer.writeBool(this.ready);
        binaryBuffer.writeBool(this.background);
    }
}
