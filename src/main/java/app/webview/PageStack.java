/*
 * Holds one tab's pages, where TabContainer.select treats the last entry as the top page, a bar
 * string that starts empty, and the owning TabContainer; the accessors only read or replace these
 * fields.
 */
package app.webview;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * One tab's root view together with its navigation stack and tab bar.
 */
public final class PageStack extends FrameLayout {
  public final ArrayList<TabPage> pages = new ArrayList<>();
  public String barAtRoot = "";
  public TabContainer tabs;

  public PageStack(Context context) {
    super(context);
  }

  public final String getBarAtRoot() {
    return this.barAtRoot;
  }

  public final void setBarAtRoot(String str) {
    this.barAtRoot = str;
  }

  public final ArrayList<TabPage> getPages() {
    return this.pages;
  }

  public final TabContainer getTabs() {
    return this.tabs;
  }

  public final void setTabs(TabContainer tabContainer) {
    this.tabs = tabContainer;
  }
}
