/*
 * Subclasses supply the target view. sendMetrics measures that view against AppContext.root and
 * converts pixels to density-independent units. It then posts an event through EventChannel only
 * when the eight values differ from lastMetrics. A zero width or height falls back to the root's
 * size, and a tracker with an owner reports zero insets instead of computing them. onLayoutChanged
 * triggers a report; onAttached does nothing by default.
 */
package app.webview;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import events.EventChannel;

import java.util.Arrays;

/**
 * Base for views whose size, density and edge insets are reported to the native side (event kind 10); {@link
 * #sendMetrics()} sends them only when they changed since the last report.
 */
public abstract class ViewSizeTracker {

    public final Context context;
    public final long handle;
    /**
     * Holds the last eight values sent; it is null until the first report, so the first successful
     * call always posts.
     */
    public double[] lastMetrics;
    public int state;
    /**
     * When set, computeInsets is skipped and all five insets are sent as zero.
     */
    public RootViewTracker owner;

    public ViewSizeTracker(Context context, long handle) {
        super();
        this.context = context;
        this.handle = handle;
    }

    public abstract void applyState(int newState);

    public abstract View getTargetView();

    public void onAttached() {
    }

    /** Parts of the root view's insets that overlap this view, in pixels: top, left, bottom, right, then bottom again. */
    public final int[] computeInsets() {
        AppContext bridge = AppContext.INSTANCE;
        View rootView = AppContext.root;
        int absoluteLeft = 0;
        int absoluteTop = 0;
        View currentView = getTargetView();
        // Sums getLeft and getTop up the parent chain to get the view's offset inside root; if
        // root is not an ancestor, the walk stops at the topmost View ancestor instead.
        while (currentView != null && currentView != rootView) {
            absoluteLeft += currentView.getLeft();
            absoluteTop += currentView.getTop();
            ViewParent parent = currentView.getParent();
            currentView = parent instanceof View view ? view : null;
        }
        int viewWidth = getTargetView().getWidth() > 0 ? getTargetView().getWidth() : rootView.getWidth();
        int viewHeight = getTargetView().getHeight() > 0 ? getTargetView().getHeight() : rootView.getHeight();
        androidx.core.graphics.Insets safeInsets = AppContext.insets;
        // Example: root height 2000, view top 100 and height 1800 give trailingMargin 100, so a
        // bottom safe inset of 150 yields insets[2] = 50.
        int trailingMargin = rootView.getHeight() - (viewHeight + absoluteTop);
        int trailingMarginX = rootView.getWidth() - (viewWidth + absoluteLeft);
        int[] insets = new int[5];
        // Each side is clamped at zero, so a view that lies clear of an inset reports 0 on that
        // side.
        insets[0] = Math.max(0, safeInsets.top - absoluteTop);
        insets[1] = Math.max(0, safeInsets.left - absoluteLeft);
        insets[2] = Math.max(0, safeInsets.bottom - trailingMargin);
        insets[3] = Math.max(0, safeInsets.right - trailingMarginX);
        // Index 4 uses AppContext.defaultInsets instead of the current theme, against the same
        // bottom gap.
        insets[4] = Math.max(0, AppContext.defaultInsets.bottom - trailingMargin);
        return insets;
    }

    public void onLayoutChanged() {
        sendMetrics();
    }

    public final void sendMetrics() {
        AppContext bridge = AppContext.INSTANCE;
        View rootView = AppContext.root;
        // Before the root has been laid out its width is 0; nothing is sent and lastMetrics stays
        // unchanged, so a later layout still reports.
        if (rootView.getWidth() == 0) return;

        Context appContext = AppContext.app;
        double density = appContext.getResources().getDisplayMetrics().density;
        int widthPixels = getTargetView().getWidth() > 0 ? getTargetView().getWidth() : rootView.getWidth();
        int heightPixels = getTargetView().getHeight() > 0 ? getTargetView().getHeight() : rootView.getHeight();

        int[] insetOffsets;
        RootViewTracker targetView = owner;
        if (targetView != null) {
            insetOffsets = new int[5];
        } else {
            insetOffsets = computeInsets();
        }

        double[] metrics = new double[8];
        int width = widthPixels;
        // Example: 1080 px at density 2.75 gives about 392.7.
        metrics[0] = width / density;
        int height = heightPixels;
        metrics[1] = height / density;
        metrics[2] = density;
        metrics[3] = insetOffsets[0] / density;
        metrics[4] = insetOffsets[1] / density;
        metrics[5] = insetOffsets[2] / density;
        metrics[6] = insetOffsets[3] / density;
        metrics[7] = insetOffsets[4] / density;

        double[] previous = lastMetrics;
        // Arrays.equals compares the doubles by bit pattern, so a change in any of the eight
        // values, density included, produces a new event.
        if (previous != null && Arrays.equals(previous, metrics)) return;
        lastMetrics = metrics;

        double cssWidth = metrics[0];
        double cssHeight = metrics[1];
        double devicePixelRatio = metrics[2];
        double azimuthDegrees = metrics[3];
        double altitudeDegrees = metrics[4];
        double azimuthCutoffDegrees = metrics[5];
        double cameraAngle = metrics[6];
        double fetchCutoff = metrics[7];
        // Values are written in metrics order: width, height, density, then the five insets in
        // computeInsets order; the reader must expect that order.
        WireBuffer writer = EventChannel.newEvent(10L, handle);
        writer.writeDouble(cssWidth);
        writer.writeDouble(cssHeight);
        writer.writeDouble(devicePixelRatio);
        writer.writeDouble(azimuthDegrees);
        writer.writeDouble(altitudeDegrees);
        writer.writeDouble(azimuthCutoffDegrees);
        writer.writeDouble(cameraAngle);
        writer.writeDouble(fetchCutoff);
        byte[] eventData = writer.toByteArray();
        EventChannel.post(Looper.myLooper(), eventData);
    }
}
