/*
 * Mutable holder for a font family, size, italic flag and weight.
 */
package app.webview;

public final class SampleData {

    public String family;
    public double size;
    public boolean italic;
    public long weight;
}
