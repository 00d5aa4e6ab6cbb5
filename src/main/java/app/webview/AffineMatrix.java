package app.webview;

/**
 * Plain holder of six doubles with no behavior; all start at 0.
 */
public final class AffineMatrix {

    public double scaleX;
    public double translateY;
    public double scaleY;
    public double translateX;
    public double skewX;
    public double skewY;
}
