package app.webview;

/**
 * Plain holder with no behavior; fields start at null, 0 and false.
 */
public final class SampleData {

    public String title;
    public double scale;
    public boolean enabled;
    public long durationMs;
}
