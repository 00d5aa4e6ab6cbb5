package app.webview;

import android.view.View;

import dev.mygo.Native;

/**
 * Kind 0 runs the native side's pending work; any other kind shows only the topmost page view under the root and
 * hides the others.
 */
public final class VisibilityRunnable implements Runnable {

  public final int kind;

  public VisibilityRunnable(int kind) {
    this.kind = kind;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        Native.runPending();
        return;
      default:
        AppContext bridge = AppContext.INSTANCE;
        // Only the last child, which is drawn on top, stays visible. With no children nothing
        // changes.
        int lastChildIndex = AppContext.root.getChildCount() - 1;
        if (lastChildIndex >= 0) {
          int index = 0;
          while (true) {
            AppContext appContext = AppContext.INSTANCE;
            View child = AppContext.root.getChildAt(index);
            if (child instanceof PageStack || child instanceof TabContainer) {
              // Only PageStack and TabContainer children are touched. INVISIBLE keeps them in
              // layout, unlike GONE.
              child.setVisibility(index == lastChildIndex ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
            }
            if (index == lastChildIndex) break;
            index++;
          }
        }
    }
  }
}
