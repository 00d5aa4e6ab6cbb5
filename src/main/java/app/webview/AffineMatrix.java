/*
 * Plain holder of six mutable double fields, with no behavior.
 */
package app.webview;

public final class AffineMatrix {

    public double ascent;
    public double strikeoutPosition;
    public double underlinePosition;
    public double underlineThickness;
    public double xHeight;
    public double descent;
}
