package app.webview;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.content.res.TypedArray;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import callbacks.TabSelectionListener;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A content area with a bottom navigation bar; each bar item selects one
 * {@link PageStack}.
 */
public final class TabContainer extends LinearLayout {
  public final long id;
  public final FrameLayout content;
  public final BottomNavigationView bar;
  public int selected;
  public final ArrayList<PageStack> stacks;

  public final void select(int index) {
    // An out-of-range index is ignored entirely, and nothing changes.
    if (index >= 0 && index < this.stacks.size()) {
      this.selected = index;
      PageStack ps = this.stacks.get(index);
      ArrayList<TabPage> pages = ps.getPages();
      // The last page is the top. An empty stack skips the background update.
      TabPage top = pages.isEmpty() ? null : pages.get(pages.size() - 1);
      if (top != null) {
        PageNavigator.updateTabBackground(top.controller);
      }
      int vi = 0;
      for (PageStack stack : this.stacks) {
        // Only the selected stack is visible; the others are GONE and take no layout space.
        stack.setVisibility(vi == index ? VISIBLE : GONE);
        vi++;
      }
      // Bar item ids are the stack indices. The bar is set only when it disagrees.
      if (this.bar.getSelectedItemId() != index) {
        this.bar.setSelectedItemId(index);
      }
      // Metrics are resent for every page in the stack, not only the top one.
      Iterator<TabPage> it = this.stacks.get(index).getPages().iterator();
      while (it.hasNext()) {
        TabPage next = it.next();
        next.controller.sendMetrics();
      }
    }
  }

  public final long getContainerId() {
    return this.id;
  }

  public final BottomNavigationView getBar() {
    return this.bar;
  }

  public final FrameLayout getContent() {
    return this.content;
  }

  public final int getSelected() {
    return this.selected;
  }

  public final ArrayList<PageStack> getStacks() {
    return this.stacks;
  }

  public final void setSelected(int i) {
    this.selected = i;
  }

  public TabContainer(MutableContextWrapper ctx, long id) {
    super(ctx);
    this.id = id;
    FrameLayout frameLayout = new FrameLayout(ctx);
    this.content = frameLayout;
    this.stacks = new ArrayList<>();
    BottomNavigationView navigationBar = new BottomNavigationView(PageNavigator.wrapContext(ctx));
    // BottomNavigationView's constructor has already applied its style and insets.
    /*
    Context context = navigationBar.getContext();
    int[] textAppearances = new int[0];
    // The same style attribute and style resource are used here and in obtainStyledAttributes
    // below.
    s0.m_2.a(context, null, 2130903165, 2131755901);
    int[] styleable = e0.a_2.b;
    s0.m_2.b(context, null, styleable, 2130903165, 2131755901, textAppearances);
    TypedArray attributes = context.obtainStyledAttributes(null, styleable, 2130903165, 2131755901);
    navigationBar.setItemHorizontalTranslationEnabled(attributes.getBoolean(2, true));
    if (attributes.hasValue(0)) {
      navigationBar.setMinimumHeight(attributes.getDimensionPixelSize(0, 0));
    }
    // The TypedArray is recycled after its last read and must not be used afterwards.
    attributes.recycle();
    s0.m_2.d(navigationBar, new y0.f_2(28));
    */
    this.bar = navigationBar;
    // Vertical: the content area sits above the bar.
    setOrientation(1);
    // Zero height with weight 1 makes the content fill whatever space the bar leaves, while the
    // bar wraps its own height.
    addView(frameLayout, new LinearLayout.LayoutParams(-1, 0, 1.0F));
    addView(this.bar, new LinearLayout.LayoutParams(-1, -2));
    this.bar.setLabelVisibilityMode(1);
    this.bar.setOnItemSelectedListener(new TabSelectionListener(this));
  }
}
