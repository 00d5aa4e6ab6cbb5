/*
 * Holds a window's title bookkeeping: size can be changed after construction, while title and
 * owned stay as first given.
 */
package app.webview;

/**
 * A window's titles set by Host 0x18: how many there are, the toolbar's title before them, and
 * whether the toolbar was created for them.
 */
public final class TitleState {
    public int size;
    public final String title;
    public final boolean owned;

    public TitleState(int size, String title, boolean owned) {
        this.size = size;
        this.title = title;
        this.owned = owned;
    }
}
