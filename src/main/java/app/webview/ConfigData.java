package app.webview;

public final class ConfigData {
    public boolean enabled;
    public long startTime;
    public long endTime;
    public double x;
    public double y;
    public double width;
    public double height;
    public boolean multiline;
    public boolean obscured;
    public String inputType;
    public String label;
    public String autocapitalize;
    public String autocorrect;
    public String autocomplete;
    public String textValue;
    public long textOffset;
    public long textLength;
    public long selectionStart;
    public long selectionEnd;
    public long composingStart;
    public long composingEnd;
    /**
     * Only bits 0x200000 and 0x400000 of the mask matter, setting composingStart and composingEnd. Every
     * other field starts at zero, false or an empty string, never null.
     */
    public ConfigData() {
        this(0);
    }

    public ConfigData(int defaultsMask) {
        // A set bit selects 0 for the limit, otherwise it starts at -1.
        long startDefault = (0x200000 & defaultsMask) != 0 ? 0L : -1L;
        long endDefault = (defaultsMask & 0x400000) != 0 ? 0L : -1L;
        this.enabled = false;
        this.startTime = 0L;
        this.endTime = 0L;
        this.x = 0.0d;
        this.y = 0.0d;
        this.width = 0.0d;
        this.height = 0.0d;
        this.multiline = false;
        this.obscured = false;
        this.inputType = "";
        this.label = "";
        this.autocapitalize = "";
        this.autocorrect = "";
        this.autocomplete = "";
        this.textValue = "";
        this.textOffset = 0L;
        this.textLength = 0L;
        this.selectionStart = 0L;
        this.selectionEnd = 0L;
        this.composingStart = startDefault;
        this.composingEnd = endDefault;
    }
}
