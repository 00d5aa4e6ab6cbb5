package app.webview;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// material's CarouselLayoutManager and NavigationBarItemView handle their own layout changes.
/*
import callbacks.PostedTask;
*/

import com.google.android.material.carousel.CarouselLayoutManager;

// Layout-change callbacks, dispatched by kind.
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
  public final int kind;
  public final Object target;

  @Override
  public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // The kind fixes the target's type: 0 is a ViewSizeTracker, 1 a CarouselLayoutManager, any
    // other a k0.a_2.
    switch (this.kind) {
      case 0:
        ((ViewSizeTracker) this.target).sendMetrics();
        break;
      // material's CarouselLayoutManager and NavigationBarItemView handle their own layout changes.
      /*
      case 1:
        CarouselLayoutManager clm = (CarouselLayoutManager) this.target;
        // Only a size change posts the task; a pure move does not. Posting runs it after the
        // current layout pass.
        boolean sizeChanged = (right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop);
        if (sizeChanged) {
          v.post(new PostedTask(13, clm));
        }
        break;
      default:
        k0.a_2 button = (k0.a_2) this.target;
        View w = button.w;
        View y = button.y;
        boolean overlayVisible = y.getVisibility() == View.VISIBLE;
        h0.a_2 overlay = button.f0_3;
        // Overlay bounds follow the drawing rect of y only while y is visible.
        if (overlayVisible && overlay != null) {
          Rect targetRect = new Rect();
          y.getDrawingRect(targetRect);
          overlay.setBounds(targetRect);
          overlay.i(y, null);
        }
        FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) button.v.getLayoutParams();
        int gapWidth = parentParams.leftMargin + parentParams.rightMargin;
        // The laid-out size plus the margins of button.v.
        int measuredParentWidth = (right - left) + gapWidth;
        int measuredParentHeight = parentParams.topMargin + parentParams.bottomMargin + (bottom - top);
        // grows the wrapped view to at least the laid-out size plus margins
        if (button.g0 == 1 && button.a0 == ViewGroup.LayoutParams.WRAP_CONTENT) {
          FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) w.getLayoutParams();
          boolean shouldRecompute = button.a0 == ViewGroup.LayoutParams.WRAP_CONTENT && w.getMeasuredWidth() != measuredParentWidth;
          if (shouldRecompute) {
            // The width is never set below measuredParentWidth.
            params.width = Math.max(measuredParentWidth, Math.min(button.V, button.getMeasuredWidth() - (button.d0 << 1)));
          }
          // The height only grows, never shrinks.
          if (w.getMeasuredHeight() < measuredParentHeight) {
            params.height = measuredParentHeight;
            shouldRecompute = true;
          }
          // Layout params are reassigned only when something changed, which avoids a needless
          // relayout.
          if (shouldRecompute) {
            w.setLayoutParams(params);
          }
        }
        break;
      */
    }
  }

  public LayoutChangeListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
}
