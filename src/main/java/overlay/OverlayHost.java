/*
 * Stores two inset sets on AppContext before calling PageNavigator.updatePadding, so the padding
 * pass reads the values from this dispatch. The system bars and the display cutout are combined
 * into one Insets value, and the keyboard's insets go to defaultInsets. The kind field is only
 * stored.
 */
package overlay;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.webview.AppContext;
import app.webview.PageNavigator;

/**
 * The root view's insets listener: keeps the system-bar and cutout insets and the keyboard's
 * insets where ViewSizeTracker and PageNavigator read them, then lays the pages out again. The
 * insets are passed on unconsumed.
 */
public final class OverlayHost implements OnApplyWindowInsetsListener {
    public final int kind;

    public OverlayHost(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        AppContext.insets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        AppContext.defaultInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        PageNavigator.updatePadding();
        return insets;
    }
}
