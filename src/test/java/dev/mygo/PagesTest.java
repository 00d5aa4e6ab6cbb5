/*
 * Tests of windows, page stacks, toolbars, child-window layout, metrics and tabs. Each is driven
 * by AppProcess.call with an op code and a writer for its WireBuffer arguments. Results are
 * checked through AppContext.windows, PageNavigator.stacks and tabBars, and the view tree under
 * AppContext.root. The helpers look up a window's tracker and stack by id, and toolbar picks the
 * page whose controller is that window. Replies to the native side are read back from NativeApp by
 * event kind.
 */
package dev.mygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import app.webview.AppContext;
import app.webview.PageNavigator;
import app.webview.PageStack;
import app.webview.PreDrawWaiter;
import app.webview.RootViewTracker;
import app.webview.TabContainer;
import app.webview.ViewSizeTracker;
import app.webview.WireBuffer;
import dev.mygo.stub.NativeApp;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Null once the window is closed.
     */
    private static ViewSizeTracker window(long id) {
        return AppContext.windows.get(id);
    }

    /**
     * Every window on a stack maps to that same stack, so stack(4) and stack(1) are one object
     * after the pushes.
     */
    private static PageStack stack(long id) {
        return PageNavigator.stacks.get(id);
    }

    private static MaterialToolbar toolbar(long id) {
        // Fails if the window has no page on its stack; returns null when that page has no
        // toolbar.
        return stack(id).pages.stream().filter(p -> p.controller == window(id)).findFirst().get().toolbar;
    }

    private static void titles(long id, List<String> titles) {
        // Sends the window id, the title list and an empty second list.
        AppProcess.call(0x18, m -> { m.writeSint64(id); m.writeStringList(titles); m.writeStringList(List.of()); });
    }

    @Test
    public void windowsOpenShowAndClose() throws Exception {
        MyGoActivity activity = AppProcess.launch().get();
        assertEquals("", AppProcess.open(1, true, 0, "", "", List.of()));
        assertEquals("", AppProcess.openWeb(2));
        // Passing true as the second argument makes window 1 a RootViewTracker.
        assertTrue(window(1) instanceof RootViewTracker);

        AppProcess.show(1);
        AppProcess.show(2);
        // Each shown window's stack is a child of root; only the last shown is visible.
        assertEquals(2, AppContext.root.getChildCount());
        assertEquals(View.INVISIBLE, stack(1).getVisibility());
        assertEquals(View.VISIBLE, stack(2).getVisibility());
        // Showing a window again brings its stack to the front.
        AppProcess.show(1);
        assertSame(stack(1), AppContext.root.getChildAt(1));
        assertEquals(View.VISIBLE, stack(1).getVisibility());
        assertEquals(View.INVISIBLE, stack(2).getVisibility());

        // After 0x0E for window 1 and 0x0B for window 2, one stack remains on root and window 2
        // has none.
        AppProcess.call(0x0E, m -> m.writeSint64(1));
        AppProcess.call(0x0B, m -> m.writeSint64(2));
        assertEquals(1, AppContext.root.getChildCount());
        assertNull(stack(2));

        // An unknown window id changes nothing.
        AppProcess.call(0x0A, m -> m.writeSint64(99));
        AppProcess.call(0x0C, m -> m.writeSint64(99));
        assertEquals(1, AppContext.root.getChildCount());

        // 0x0C closes the window: both its tracker and its stack go.
        AppProcess.call(0x0C, m -> m.writeSint64(1));
        assertNull(window(1));
        assertNull(stack(1));

        // 0x08: the app is visible and frames are no longer held.
        View content = activity.findViewById(android.R.id.content);
        // With the largest long as its first argument, the waiter keeps returning false from
        // onPreDraw until the 0x08 call.
        PreDrawWaiter waiter = new PreDrawWaiter(Long.MAX_VALUE, content);
        assertFalse(waiter.onPreDraw());
        AppProcess.call(0x08, m -> m.writeSint64(0));
        assertTrue(waiter.onPreDraw());
    }

    @Test
    public void childWindowsAreLaidOutInTheirTextWindow() throws Exception {
        AppProcess.launch();
        AppProcess.open(1, true, 0, "", "", List.of());
        // Windows 2 and 3 name window 1 as their owner, so they become its child entries.
        AppProcess.open(2, false, 1, "", "", List.of());
        AppProcess.open(3, false, 1, "", "", List.of());
        RootViewTracker parent = (RootViewTracker) window(1);
        assertEquals(2, parent.childEntries.size());
        assertSame(parent, window(2).owner);

        double density = RootViewTracker.getDensity();
        WireBuffer layout = new WireBuffer();
        // Window 3 first, then window 2; records name a window, its rect, its padded rect and clips.
        for (long id : new long[] {3, 2}) {
            layout.writeSint64(id);
            // The padded rect is left, top, width and height in dp. The wrapper spans it: its
            // width is the right edge 10 + 104 = 114 in pixels, minus 10 in pixels, and the view
            // sits 12 - 10 inside it.
            for (double v : new double[] {12, 22, 100, 50}) layout.writeDouble(v);
            for (double v : new double[] {10, 20, 104, 54}) layout.writeDouble(v);
            layout.writeSint64(1);
            for (double v : new double[] {0, 0, 5, 5}) layout.writeDouble(v);
        }
        AppProcess.call(0x09, m -> { m.writeSint64(1); m.writeBytes(layout.toByteArray()); });
        // Entry 1 is window 3, opened second; being first in the layout puts its wrapper first in
        // the root layout.
        FrameLayout wrapper3 = parent.childEntries.get(1).wrapper;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) wrapper3.getLayoutParams();
        assertEquals((int) (10 * density), lp.leftMargin);
        assertEquals((int) (114 * density) - (int) (10 * density), lp.width);
        assertEquals(View.VISIBLE, wrapper3.getVisibility());
        assertSame(wrapper3, parent.getRootLayout().getChildAt(0));
        FrameLayout.LayoutParams inner = (FrameLayout.LayoutParams) window(3).getTargetView().getLayoutParams();
        assertEquals((int) (12 * density) - (int) (10 * density), inner.leftMargin);

        // A layout that names only window 2 hides window 3.
        WireBuffer only2 = new WireBuffer();
        only2.writeSint64(2);
        // A record with eight doubles of 10 and no clips.
        for (int i = 0; i < 8; i++) only2.writeDouble(10);
        only2.writeSint64(0);
        AppProcess.call(0x09, m -> { m.writeSint64(1); m.writeBytes(only2.toByteArray()); });
        assertEquals(View.GONE, wrapper3.getVisibility());

        // Closing child 3 drops its entry and detaches its wrapper.
        AppProcess.call(0x0C, m -> m.writeSint64(3));
        assertEquals(1, parent.childEntries.size());
        assertNull(wrapper3.getParent());
    }

    @Test
    public void pagesPushPopAndGoBack() throws Exception {
        AppProcess.launch();
        // The four windows are pushed in a chain onto window 1's stack; the top page, Four, is
        // visible and the page under it is hidden.
        for (long id = 1; id <= 4; id++) AppProcess.openWeb(id);
        AppProcess.show(1);
        AppProcess.push(1, 2, "Two");
        AppProcess.push(2, 3, "Three");
        AppProcess.push(3, 4, "Four");
        assertEquals(4, stack(1).pages.size());
        assertEquals("Four", toolbar(4).getTitle());
        assertEquals(View.VISIBLE, stack(1).pages.get(3).container.getVisibility());
        assertEquals(View.INVISIBLE, stack(1).pages.get(2).container.getVisibility());

        // The toolbar's back button pops its page.
        NativeApp.reset();
        // The navigation button pops the top page: the stack drops to three pages and one kind 22
        // event is sent.
        toolbar(4).getChildAt(findNavigation(toolbar(4))).performClick();
        AppProcess.idle();
        assertEquals(3, stack(1).pages.size());
        assertEquals(List.of(22), NativeApp.kinds());

        // Popping a middle page drops it and every page above it.
        NativeApp.reset();
        // Popping window 2 removes it and window 3 above it, sending kind 22 for 2 and then 3;
        // window 3's stack entry goes and the root page shows again.
        AppProcess.call(0x17, m -> { m.writeSint64(2); m.writeBool(false); });
        assertEquals(1, stack(1).pages.size());
        assertEquals(2, NativeApp.events(22).size());
        assertEquals(2, AppProcess.fields(NativeApp.events(22).get(0)).readSint64());
        assertEquals(3, AppProcess.fields(NativeApp.events(22).get(1)).readSint64());
        assertNull(stack(3));
        assertEquals(View.VISIBLE, stack(1).pages.get(0).container.getVisibility());

        // A push onto a window never shown registers its stack off screen; showing it shows the top.
        AppProcess.openWeb(5);
        AppProcess.openWeb(6);
        AppProcess.push(5, 6, "Six");
        assertEquals(1, AppContext.root.getChildCount());
        assertEquals(View.VISIBLE, stack(1).getVisibility());
        // Showing window 5 puts its stack in front, with page 6 on top and visible.
        AppProcess.show(5);
        assertSame(stack(6), AppContext.root.getChildAt(1));
        assertEquals(View.INVISIBLE, stack(1).getVisibility());
        assertEquals(View.VISIBLE, stack(6).pages.get(1).container.getVisibility());
        NativeApp.reset();
        toolbar(6).getChildAt(findNavigation(toolbar(6))).performClick();
        AppProcess.idle();
        assertEquals(6, AppProcess.fields(NativeApp.events(22).get(0)).readSint64());
        assertEquals(1, stack(5).pages.size());
    }

    /**
     * The back button is found by its content description, Back; the test fails if none is found.
     */
    private static int findNavigation(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i).getContentDescription() != null
                    && toolbar.getChildAt(i).getContentDescription().toString().equals("Back")) {
                return i;
            }
        }
        throw new AssertionError("no back button");
    }

    @Test
    public void toolbarTitlesAndMenus() throws Exception {
        AppProcess.launch();
        AppProcess.openWeb(1);
        AppProcess.openWeb(2);
        AppProcess.show(1);
        AppProcess.push(1, 2, "Two");
        // 0x0F sets a single title on the window's toolbar.
        AppProcess.call(0x0F, m -> { m.writeSint64(2); m.writeString("Renamed"); });
        assertEquals("Renamed", toolbar(2).getTitle());

        // With a title list, the last entry becomes the toolbar title.
        titles(2, List.of("Inbox", "Thread"));
        assertEquals("Thread", toolbar(2).getTitle());
        // While titles are set, a single title is ignored; back sends 21 with the depth less one.
        AppProcess.call(0x0F, m -> { m.writeSint64(2); m.writeString("Ignored"); });
        assertEquals("Thread", toolbar(2).getTitle());
        NativeApp.reset();
        // The press sends kind 21 with window 2 and depth 1 for two titles, instead of popping;
        // the stack still holds two pages.
        toolbar(2).getChildAt(findNavigation(toolbar(2))).performClick();
        WireBuffer back = AppProcess.fields(NativeApp.events(21).get(0));
        assertEquals(2, back.readSint64());
        assertEquals(1, back.readSint64());
        assertEquals(2, stack(1).pages.size());

        // An empty list undoes the titles; a toolbar that the titles made is removed.
        titles(2, List.of());
        assertEquals("Renamed", toolbar(2).getTitle());
        // The root page has no toolbar until titles arrive; clearing them removes the toolbar
        // again.
        titles(1, List.of("Root"));
        assertNotNull(toolbar(1));
        titles(1, List.of());
        assertNull(toolbar(1));

        // A 4x4 PNG encoded as unwrapped Base64 serves as the first item's icon; the empty string
        // gives the second item no icon.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String icon = android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP);
        AppProcess.call(0x42, m -> {
            // Arguments: the window, the item titles, an empty list and the icons.
            m.writeSint64(2);
            m.writeStringList(List.of("Share", "Delete"));
            m.writeStringList(List.of());
            m.writeStringList(List.of(icon, ""));
        });
        MenuItem delete = toolbar(2).getMenu().getItem(1);
        assertEquals("Delete", delete.getTitle());
        assertNotNull(toolbar(2).getMenu().getItem(0).getIcon());
        assertNull(delete.getIcon());
        NativeApp.reset();
        // Item ids follow list order: id 1 sends kind 20 with window 2 and index 1.
        toolbar(2).getMenu().performIdentifierAction(1, 0);
        WireBuffer click = AppProcess.fields(NativeApp.events(20).get(0));
        assertEquals(2, click.readSint64());
        assertEquals(1, click.readSint64());
    }

    @Test
    public void windowsReportTheirMetricsOnChange() throws Exception {
        AppProcess.launch();
        AppProcess.openWeb(1);
        AppProcess.show(1);
        NativeApp.reset();
        // Root and target are laid out at 1000 by 2000 pixels; the second sendMetrics finds
        // nothing changed, so only one event is sent.
        AppContext.root.layout(0, 0, 1000, 2000);
        window(1).getTargetView().layout(0, 0, 1000, 2000);
        window(1).sendMetrics();
        window(1).sendMetrics();
        assertEquals(1, NativeApp.events(10).size());
        WireBuffer metrics = AppProcess.fields(NativeApp.events(10).get(0));
        double density = RootViewTracker.getDensity();
        assertEquals(1, metrics.readSint64());
        // Sizes are sent in dp, as pixels divided by density, followed by the density itself.
        assertEquals(1000 / density, metrics.readDouble(), 1e-9);
        assertEquals(2000 / density, metrics.readDouble(), 1e-9);
        assertEquals(density, metrics.readDouble(), 1e-9);

        // A 48-pixel top inset counts as a change; it is sent after three doubles and an int64 as
        // 48 / density.
        AppContext.insets = androidx.core.graphics.Insets.of(0, 48, 0, 0);
        window(1).sendMetrics();
        assertEquals(2, NativeApp.events(10).size());
        WireBuffer changed = AppProcess.fields(NativeApp.events(10).get(1));
        for (int i = 0; i < 3; i++) changed.readDouble();
        changed.readSint64();
        assertEquals(48 / density, changed.readDouble(), 1e-9);
    }

    @Test
    public void tabs() throws Exception {
        AppProcess.launch();
        AppProcess.openWeb(1);
        AppProcess.openWeb(2);
        // Tab bar 9 is set up by 0x10, given windows 1 and 2 as tabs by 0x11 with a title each,
        // and finished by 0x12; after idling it is root's first child.
        AppProcess.call(0x10, m -> m.writeSint64(9));
        for (long id : new long[] {1, 2}) {
            AppProcess.call(0x11, m -> {
                m.writeSint64(id);
                m.writeSint64(9);
                m.writeString("Tab " + id);
                m.writeString("");
                m.writeBytes(new byte[0]);
            });
        }
        AppProcess.call(0x12, m -> m.writeSint64(9));
        AppProcess.idle();
        TabContainer tabs = PageNavigator.tabBars.get(9L);
        assertSame(tabs, AppContext.root.getChildAt(0));
        assertEquals(2, tabs.bar.getMenu().size());
        assertEquals("Tab 2", tabs.bar.getMenu().getItem(1).getTitle());
        // The first tab is selected by default: its stack is visible and the other is GONE.
        assertEquals(0, tabs.selected);
        assertEquals(View.VISIBLE, stack(1).getVisibility());
        assertEquals(View.GONE, stack(2).getVisibility());

        // 0x13 selects tab index 1.
        AppProcess.call(0x13, m -> { m.writeSint64(9); m.writeSint64(1); });
        assertEquals(1, tabs.selected);
        assertEquals(View.VISIBLE, stack(2).getVisibility());
        // A tap on the bar selects the tab too.
        tabs.bar.setSelectedItemId(0);
        assertEquals(0, tabs.selected);

        // A numeric badge string sets a number, other text sets text, and an empty string removes
        // the badge.
        AppProcess.call(0x14, m -> { m.writeSint64(9); m.writeSint64(1); m.writeString("5"); });
        assertEquals(5, tabs.bar.getBadge(1).getNumber());
        AppProcess.call(0x14, m -> { m.writeSint64(9); m.writeSint64(0); m.writeString("new"); });
        assertEquals("new", tabs.bar.getBadge(0).getText());
        AppProcess.call(0x14, m -> { m.writeSint64(9); m.writeSint64(1); m.writeString(""); });
        assertNull(tabs.bar.getBadge(1));

        // 0x15 removes the bar from the view tree and from tabBars.
        AppProcess.call(0x15, m -> m.writeSint64(9));
        assertNull(tabs.getParent());
        assertNull(PageNavigator.tabBars.get(9L));
    }
}
