package app.webview;

import android.widget.LinearLayout;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * A page in a tab's navigation stack: its webview controller, app bar and
 * container.
 */
public final class TabPage {
  public final ViewSizeTracker controller;
  /**
   * Not final, so the app bar can be replaced after construction.
   */
  public MaterialToolbar toolbar;
  public final LinearLayout container;

  public TabPage(ViewSizeTracker controller, MaterialToolbar toolbar, LinearLayout container) {
    this.controller = controller;
    this.toolbar = toolbar;
    this.container = container;
  }
}
