/*
 * Compares the view's new and old width and height from its layout bounds. When either differs, it
 * asks each tracker in AppContext.windows to send its metrics again. For example, a move from
 * 0..100 to 10..110 keeps width 100 and returns early.
 */
package app.webview;

import android.view.View;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Metrics go to every tracked window only when width or height changed. A move that keeps the size
 * is ignored.
 */
public final class SizeChangeListener implements View.OnLayoutChangeListener {
    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left == oldRight - oldLeft) {
            if (bottom - top == oldBottom - oldTop) {
                return;
            }
        }
        Iterator it = AppContext.windows.values().iterator();
        while (it.hasNext()) {
            Object tracker = it.next();
            Intrinsics.checkNotNullExpressionValue(tracker, "next(...)");
            ((ViewSizeTracker) tracker).sendMetrics();
        }
    }
}
