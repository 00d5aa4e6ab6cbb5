package app.webview;

import android.graphics.Rect;
import android.widget.FrameLayout;

import common.EmptyValues;

public final class OverlayHolder {
    public final ViewSizeTracker host;
    public final FrameLayout container;
    /**
     * This starts as an empty Rect rather than null.
     */
    public Rect bounds;
    public Object cache;

    public OverlayHolder(final ViewSizeTracker host, final FrameLayout container) {
        this.host = host;
        this.container = container;
        this.bounds = new Rect();
        // This starts as the shared empty value rather than null.
        this.cache = EmptyValues.INSTANCE;
    }
}
