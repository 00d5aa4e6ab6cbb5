/*
 * Holds one node's fields as immutable values, set once by a constructor whose parameters come in
 * the same order as the fields. Position and size are doubles. Flags and actions are longs, so
 * values wider than 32 bits fit without loss.
 */
package app.webview;

/** One accessibility node of a native text view window, as event 61's reply lists it. */
public final class NodeRecord {
    public final long id;
    public final long type;
    public final String hint;
    public final String value;
    public final String tooltip;
    public final double x;
    public final double y;
    public final double width;
    public final double height;
    public final long flags;
    public final long actions;

    public NodeRecord(long id, long type, String hint, String value, String tooltip, double x, double y,
            double width, double height, long flags, long actions) {
        this.id = id;
        this.type = type;
        this.hint = hint;
        this.value = value;
        this.tooltip = tooltip;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.flags = flags;
        this.actions = actions;
    }
}
