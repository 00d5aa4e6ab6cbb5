package app.webview;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

/** Pre-draw listener that holds back drawing until the bridge is visible or the deadline passes, then removes itself. */
public final class PreDrawWaiter implements ViewTreeObserver.OnPreDrawListener {

    public final long deadlineMs;
    public final View view;

    /**
     * deadlineMs is compared with SystemClock.uptimeMillis, so it must be on that clock.
     */
    public PreDrawWaiter(long deadlineMs, View view) {
        this.deadlineMs = deadlineMs;
        this.view = view;
    }

    @Override
    public final boolean onPreDraw() {
        AppContext bridge = AppContext.INSTANCE;
        if (AppContext.visible || SystemClock.uptimeMillis() >= deadlineMs) {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
        // Returning false cancels this frame. The listener stays registered and is asked again on
        // the next pass.
        return false;
    }
}
