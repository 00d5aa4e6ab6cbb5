package app.webview;

public final class ConfigData {
    public boolean enabled;
    public long startTime;
    public long endTime;
    public double minValue;
    public double maxValue;
    public double threshold;
    public double ratio;
    public boolean verbose;
    public boolean debug;
    public String name;
    public String label;
    public String tag;
    public String summary;
    public String description;
    public String url;
    public long firstCount;
    public long textLength;
    public long selectionStart;
    public long selectionEnd;
    public long startLimit;
    public long endLimit;
    /**
     * Only bits 0x200000 and 0x400000 of the mask matter, setting startLimit and endLimit. Every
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
        this.minValue = 0.0d;
        this.maxValue = 0.0d;
        this.threshold = 0.0d;
        this.ratio = 0.0d;
        this.verbose = false;
        this.debug = false;
        this.name = "";
        this.label = "";
        this.tag = "";
        this.summary = "";
        this.description = "";
        this.url = "";
        this.firstCount = 0L;
        this.textLength = 0L;
        this.selectionStart = 0L;
        this.selectionEnd = 0L;
        this.startLimit = startDefault;
        this.endLimit = endDefault;
    }
}
