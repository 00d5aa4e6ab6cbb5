/*
 * A ViewSizeTracker backed by a fixed View. applyState paints the state value as its background
 * color, and getTargetView supplies it for PageNavigator to place into pages.
 */
package app.webview;

import android.content.MutableContextWrapper;
import android.view.View;

public final class ViewPage extends ViewSizeTracker {
    public final View view;

    public ViewPage(MutableContextWrapper mutableContextWrapper, long j, View view) {
        super(mutableContextWrapper, j);
        this.view = view;
    }

    @Override // app.webview.ViewSizeTracker
    public final void applyState(int i) {
        this.view.setBackgroundColor(i);
    }

    @Override // app.webview.ViewSizeTracker
    public final View getTargetView() {
        return this.view;
    }
}
