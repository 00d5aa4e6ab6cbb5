/*
 * Pairs a ViewSizeTracker with its FrameLayout wrapper and keeps a mutable frame rectangle and a
 * clip-rect list, both starting empty.
 */
package app.webview;

import android.graphics.Rect;
import android.widget.FrameLayout;

import kotlin.collections.CollectionsKt;

public final class OverlayHolder {
    public final ViewSizeTracker window;
    public final FrameLayout wrapper;
    public Rect frame;
    /**
     * Typed as Object, though it starts as an empty Kotlin list.
     */
    public Object clipRects;

    public OverlayHolder(final ViewSizeTracker window, final FrameLayout wrapper) {
        this.window = window;
        this.wrapper = wrapper;
        this.frame = new Rect();
        this.clipRects = CollectionsKt.emptyList();
    }
}
