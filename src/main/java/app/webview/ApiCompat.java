/*
 * Thin static wrappers that call platform window-inset, surface and accessibility APIs directly.
 * Each forwards its arguments unchanged and, where it builds a platform object, returns that
 * object.
 */
package app.webview;

import android.graphics.Insets;
import android.view.Surface;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Interpolator;

public abstract class ApiCompat {
    public static void empty() {
    }

    public static void setFrameRate(Surface surface, float frameRate) {
        // The second argument 0 is Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, so frameRate is
        // treated as the content's preferred rate.
        surface.setFrameRate(frameRate, 0);
    }

    public static void setInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }

    public static WindowInsetsAnimation.Bounds createBounds(Insets lowerBound, Insets upperBound) {
        // The bounds hold the lower and upper insets an inset animation can move between.
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    public static WindowInsetsAnimation createAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static AccessibilityEvent createAccessibilityEvent(int eventType) {
        return new AccessibilityEvent(eventType);
    }
}
