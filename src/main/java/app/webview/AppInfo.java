package app.webview;

import java.util.List;

public final class AppInfo {
    public List tags;

    public String packageName;

    public String label;

    public String description;

    public String iconUrl;

    public String category;

    public String author;

    public String version;

    public String license;

    public String homepage;

    public long installSize;

    public long updatedAt;

    public String sourceUrl;

    public String summary;

    public String changelog;

    public boolean featured;

    public boolean verified;

    /**
     * Write order differs from declaration order: tags come after license and before homepage. No
     * field tags are written, so a reader must follow this order exactly.
     */
    public final void write(WireBuffer binaryBuffer) {
        binaryBuffer.writeString(this.packageName);
        binaryBuffer.writeString(this.label);
        binaryBuffer.writeString(this.description);
        binaryBuffer.writeString(this.iconUrl);
        binaryBuffer.writeString(this.category);
        binaryBuffer.writeString(this.author);
        binaryBuffer.writeString(this.version);
        binaryBuffer.writeString(this.license);
        binaryBuffer.writeStringList(this.tags);
        binaryBuffer.writeString(this.homepage);
        binaryBuffer.writeSint64(this.installSize);
        binaryBuffer.writeSint64(this.updatedAt);
        binaryBuffer.writeString(this.sourceUrl);
        binaryBuffer.writeString(this.summary);
        binaryBuffer.writeString(this.changelog);
        binaryBuffer.writeBool(this.featured);
        binaryBuffer.writeBool(this.verified);
    }
}
