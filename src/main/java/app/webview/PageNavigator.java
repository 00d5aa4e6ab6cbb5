/*
 * Manages stacks of pages for window controllers on the app's root layout. createPage wraps a
 * controller's target view under an optional toolbar, and showPage finds or creates the stack
 * registered under the controller's handle and attaches it, or its tab container, to the root.
 * popPage, removePage and removePagesFrom drop pages from the top down, unregister their handles
 * and post a removal event for each. Every attach reapplies the top inset to all toolbars and
 * posts a layout pass. Shared state lives in static maps, and the methods touch views directly, so
 * calls belong on the thread that owns those views.
 */
package app.webview;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.material.appbar.MaterialToolbar;

import com.google.android.material.color.DynamicColors;
import events.EventChannel;
import listeners.ClickListener;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class PageNavigator {
    /**
     * Keyed by page handle. removePage and removePagesFrom drop the handle of every page they take
     * out, so one stack can appear under several of its pages' handles.
     */
    public static final HashMap<Long, PageStack> stacks = new HashMap<>();
    public static final HashMap<Long, TabContainer> tabBars = new HashMap<>();
    public static final HashMap<Long, TitleState> titleStates = new HashMap<>();

    /**
     * Registers a new single-page stack without a toolbar under the window's handle. showPage
     * attaches it; a push registers it off the root until the window is shown.
     */
    public static void createStack(ViewSizeTracker window) {
        PageStack stack = new PageStack(window.context);
        TabPage page = createPage(window, null, false);
        stack.getPages().add(page);
        stack.addView(page.container, new FrameLayout.LayoutParams(-1, -1));
        stacks.put(new Long(window.handle), stack);
    }

    /**
     * Posted rather than run, so the VisibilityRunnable executes on the root view's queue after
     * the current view changes finish.
     */
    public static void requestLayout() {
        View rootView = AppContext.root;
        rootView.post(new VisibilityRunnable(1));
    }

    /**
     * A null supplier clears both icon and listener. Otherwise the back arrow and its content
     * description are shown, and a click goes through a ClickListener wrapping the supplier.
     */
    public static void bindNavigation(MaterialToolbar materialToolbar, Function0 supplier) {
        if (supplier == null) {
            materialToolbar.setNavigationIcon(null);
            materialToolbar.setNavigationOnClickListener(null);
        } else {
            materialToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            materialToolbar.setNavigationContentDescription(R.string.back);
            materialToolbar.setNavigationOnClickListener(new ClickListener(3, supplier));
        }
    }

    public static void attachToContainer(ViewGroup viewGroup) {
        ViewGroup viewGroup2;
        ViewParent parent = viewGroup.getParent();
        if (parent instanceof ViewGroup) {
            viewGroup2 = (ViewGroup) parent;
        } else {
            viewGroup2 = null;
        }
        // A view can have only one parent, so any parent other than the root is detached first. A
        // view already on the root keeps its place.
        if (viewGroup2 != null && viewGroup2 != AppContext.root) {
            viewGroup2.removeView(viewGroup);
        }
        // Still parented here means the parent is the root, so the view is only raised. Otherwise
        // it is added filling the root, with -1 meaning MATCH_PARENT both ways.
        if (viewGroup.getParent() != null) {
            viewGroup.bringToFront();
        } else {
            AppContext.root.addView(viewGroup, new FrameLayout.LayoutParams(-1, -1));
        }
        // Padding comes first so toolbars carry the current top inset before the posted layout
        // pass.
        updatePadding();
        requestLayout();
    }

    /**
     * A pushed page is removed together with everything above it, without animation. For the root
     * page the whole stack leaves the screen, but only when it is not inside a tab container. A
     * handle with no stack, or a controller missing from its stack, does nothing.
     */
    public static void removePage(ViewSizeTracker overlayHost) {
        Long l = new Long(overlayHost.handle);
        HashMap hashMap = stacks;
        PageStack containerView = (PageStack) hashMap.get(l);
        if (containerView != null) {
            Iterator it = containerView.getPages().iterator();
            int i = -1;
            for (int i2 = 0; it.hasNext(); i2++) {
                if (((TabPage) it.next()).controller == overlayHost) {
                    i = i2;
                    break;
                }
            }
            if (i == 0) {
                if (containerView.getTabs() == null) {
                    ViewGroup rootView = AppContext.root;
                    rootView.removeView(containerView);

                    // Every page's handle is dropped, not just this controller's, since each page
                    // can be registered under its own handle.
                    final Iterator<TabPage> it2 = containerView.getPages().iterator();
                    while (it2.hasNext()) {
                        TabPage next = it2.next();
                        hashMap.remove(next.controller.handle);
                    }

                    requestLayout();
                    return;
                }
                return;
            }
            if (i > 0) {
                removePagesFrom(containerView, i, false);
                return;
            }
        }
    }
    /**
     * The stack collection is copied to a list before walking. A stack listed under several
     * handles is visited more than once, which only reapplies the same padding.
     */
    public static void updatePadding() {
        int i = AppContext.insets.top;
        HashMap hashMap = stacks;
        Collection values = hashMap.values();
        Iterator<PageStack> it = CollectionsKt.toList(values).iterator();
        while (it.hasNext()) {
            PageStack next = it.next();
            Iterator<TabPage> iterator = next.getPages().iterator();

            while (iterator.hasNext()) {
                View view = iterator.next().toolbar;
                // Pages created without a title have no toolbar and are skipped.
                if (view != null) {
                    view.setPadding(0, i, 0, 0);
                }
            }

        }
        // onLayoutChanged is then called on every registered window.
        for (Iterator iterator2 = AppContext.windows.values().iterator(); iterator2.hasNext(); ) {
            ((ViewSizeTracker) iterator2.next()).onLayoutChanged();
        }
    }

    /**
     * Returns the app theme context, with the dynamic color overlay layered on: never below SDK
     * 31, always from 33, and at 31 or 32 when a preview codename qualifies or DynamicColors
     * reports availability. The overlay is applied only when the theme's dynamicColorThemeOverlay
     * attribute resolves to a nonzero resource.
     */
    public static ContextWrapper wrapContext(Context context) {
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, R.style.Theme_Differ);
        Integer redSwatch = 0;

        int[] tvSurfaceAttributes = {com.google.android.material.R.attr.dynamicColorThemeOverlay};
        if (Build.VERSION.SDK_INT >= 31) {
            int importantForImmersive = 0;
            supported:
            {
                // Below 33 the codename checks run only at SDK 32 on a non-release build. Breaking
                // out of supported skips the DynamicColors check and goes straight to reading the
                // overlay.
                if (Build.VERSION.SDK_INT < 33) {
                    if (Build.VERSION.SDK_INT >= 32) {
                        String buildDate = Build.VERSION.CODENAME;
                        if (!"REL".equals(buildDate)) {
                            String upperCase = buildDate.toUpperCase(Locale.ROOT);

                            Integer currentSdk = null;
                            if (upperCase.equals("BAKLAVA")) {
                                currentSdk = redSwatch;
                            }

                            String sMinSdkOfR = "Tiramisu".toUpperCase(Locale.ROOT);

                            // The uppercased TIRAMISU never equals BAKLAVA, so redSwatch is null
                            // here. The outcome depends on whether the codename is BAKLAVA, which
                            // takes the last branch, or sorts at or after TIRAMISU.
                            if (!sMinSdkOfR.equals("BAKLAVA")) {
                                redSwatch = null;
                            }

                            // a preview codename at or past Tiramisu counts as supported
                            if (currentSdk != null && redSwatch != null) {
                                if (currentSdk.intValue() >= redSwatch.intValue()) {
                                    break supported;
                                }
                            } else if (currentSdk == null && redSwatch == null) {
                                String upperCase2 = buildDate.toUpperCase(Locale.ROOT);
                                String upperCase3 = "Tiramisu".toUpperCase(Locale.ROOT);
                                // Plain lexical comparison: a codename starting with U sorts after
                                // TIRAMISU and qualifies, while one starting with S does not.
                                if (upperCase2.compareTo(upperCase3) >= 0) {
                                    break supported;
                                }
                            } else if (currentSdk != null) {
                                break supported;
                            }
                        }

                    }
                    // With no qualifying codename, dynamic colors must be available, or the plain
                    // theme wrapper is returned.
                    if (!DynamicColors.isDynamicColorAvailable()) {
                        return themeWrapper;
                    }
                }
            }
            // Reads the overlay resource id from the themed context, where 0 means the theme
            // defines none.
            TypedArray typedArray = themeWrapper.obtainStyledAttributes(tvSurfaceAttributes);

            importantForImmersive = typedArray.getResourceId(0, 0);

            typedArray.recycle();
            if (importantForImmersive != 0) {
                return new ContextThemeWrapper(themeWrapper, importantForImmersive);
            }
        }
        return themeWrapper;
    }

    /**
     * The target view is detached from any earlier parent, then placed below an optional toolbar
     * in a vertical LinearLayout. A null title gives no toolbar, and the flag adds back navigation
     * bound to the controller through DeferredAction. The target gets height 0 with weight 1, so
     * it fills the space the toolbar leaves.
     */
    public static TabPage createPage(ViewSizeTracker overlayHost, String str, boolean z) {
        ViewGroup viewGroup;
        MaterialToolbar materialToolbar;
        ViewParent parent = overlayHost.getTargetView().getParent();
        if (parent instanceof ViewGroup) {
            viewGroup = (ViewGroup) parent;
        } else {
            viewGroup = null;
        }
        if (viewGroup != null) {
            viewGroup.removeView(overlayHost.getTargetView());
        }

        LinearLayout linearLayout = new LinearLayout(overlayHost.context);
        linearLayout.setOrientation(1);
        if (str != null) {
            MaterialToolbar createToolbar = createToolbar(overlayHost, str);
            if (z) {
                bindNavigation(createToolbar, new DeferredAction(overlayHost, 0));
            }
            linearLayout.addView(createToolbar, new LinearLayout.LayoutParams(-1, -2));
            materialToolbar = createToolbar;
        } else {
            materialToolbar = null;
        }
        linearLayout.addView(overlayHost.getTargetView(), new LinearLayout.LayoutParams(-1, 0, 1.0f));
        overlayHost.getTargetView().addOnLayoutChangeListener(new LayoutChangeListener(0, overlayHost));
        return new TabPage(overlayHost, materialToolbar, linearLayout);
    }

    /**
     * Like removePage for pushed pages, but it passes the animate flag. The root page at index 0,
     * or a controller not found in its stack, is left alone.
     */
    public static void popPage(ViewSizeTracker overlayHost, boolean z) {
        Long l = new Long(overlayHost.handle);
        PageStack containerView = (PageStack) stacks.get(l);
        if (containerView != null) {
            Iterator it = containerView.getPages().iterator();
            int i = -1;
            for (int i2 = 0; it.hasNext(); i2++) {
                if (((TabPage) it.next()).controller == overlayHost) {
                    i = i2;
                    break;
                }
            }
            if (i > 0) {
                removePagesFrom(containerView, i, z);
            }
        }
    }

    /**
     * For an existing stack inside a tab container, its tab is selected first and the container is
     * attached instead of the stack. Otherwise a new stack is created and the map lookup hands it
     * to attachToContainer.
     */
    public static void showPage(ViewSizeTracker overlayHost) {
        Long l = new Long(overlayHost.handle);
        HashMap hashMap = stacks;
        PageStack containerView = (PageStack) hashMap.get(l);
        if (containerView != null) {
            TabContainer tabContainer = containerView.getTabs();
            if (tabContainer != null) {
                tabContainer.select(tabContainer.getStacks().indexOf(containerView));
                attachToContainer(tabContainer);
                return;
            } else {
                attachToContainer(containerView);
                return;
            }
        }
        createStack(overlayHost);
        attachToContainer((PageStack) hashMap.get(l));
    }

    public static void updateTabBackground(ViewSizeTracker overlayHost) {
        PageStack containerView;
        TabContainer tabContainer;
        View bar;
        // A state of 0 means no color, so the bar keeps its background. A missing stack, container
        // or bar also skips the update.
        if (overlayHost.state != 0 && (containerView = (PageStack) stacks.get(new Long(overlayHost.handle))) != null && (tabContainer = containerView.getTabs()) != null && (bar = tabContainer.getBar()) != null) {
            bar.setBackgroundColor(overlayHost.state);
        }
    }

    public static MaterialToolbar createToolbar(ViewSizeTracker overlayHost, String str) {
        // The wrapContext theme makes the toolbar follow the dynamic color rules.
        ContextWrapper wrapContext = wrapContext(overlayHost.context);
        MaterialToolbar materialToolbar = new MaterialToolbar(wrapContext, null);
        materialToolbar.setTitle(str);
        int i = overlayHost.state;
        // A state of 0 falls back to the theme's colorBackground.
        if (i == 0) {
            i = AppContext.resolveColorAttr(android.R.attr.colorBackground);
        }
        materialToolbar.setBackgroundColor(i);
        return materialToolbar;
    }

    public static void removePagesFrom(PageStack containerView, int i, boolean z) {
        // Removed pages are copied before the subList is cleared, because the subList is a live
        // view that clearing would empty.
        List removed = CollectionsKt.toList(containerView.getPages().subList(i, containerView.getPages().size()));
        containerView.getPages().subList(i, containerView.getPages().size()).clear();
        // The new top page is made visible, its offset is reset and the tab bar is recolored from
        // its controller.
        TabPage viewWrapper = (TabPage) CollectionsKt.lastOrNull(containerView.getPages());
        if (viewWrapper != null) {
            viewWrapper.container.setVisibility(0);
        }
        if (viewWrapper != null) {
            viewWrapper.container.setTranslationX(0.0f);
        }
        if (viewWrapper != null) {
            updateTabBackground(viewWrapper.controller);
        }
        int i2 = 0;
        for (Object next : removed) {
            int i3 = i2 + 1;
            TabPage viewWrapper2 = (TabPage) next;
            View animator = viewWrapper2.container;
            long j = viewWrapper2.controller.handle;
            stacks.remove(new Long(j));
            boolean z2 = true;
            // Only the last removed page, the topmost, can animate, and only when animation was
            // requested and the stack already has a width. Example: pages A B C D with i 2 and z
            // true remove C at once and animate D.
            if (i2 != removed.size() - 1) {
                z2 = false;
            }
            if (!z || !z2 || containerView.getWidth() <= 0) {
                containerView.removeView(animator);
            } else {
                if (viewWrapper != null) {
                    // The new top starts a quarter width to the left and slides to 0 over 220 ms,
                    // while the removed page slides right by a full width. With width 1080 the new
                    // top starts at -270, and TaskRunnable runs when the slide ends.
                    viewWrapper.container.setTranslationX((-containerView.getWidth()) * 0.25f);
                }
                if (viewWrapper != null) {
                    ViewPropertyAnimator animate = viewWrapper.container.animate();
                    if (animate != null) {
                        ViewPropertyAnimator translationX = animate.translationX(0.0f);
                        if (translationX != null) {
                            ViewPropertyAnimator duration = translationX.setDuration(220L);
                            if (duration != null) {
                                duration.start();
                            }
                        }
                    }
                }
                ViewPropertyAnimator animate2 = animator.animate();
                Runnable runnable = new TaskRunnable(containerView, viewWrapper2, 1);
                animate2.translationX(containerView.getWidth()).setDuration(220L).withEndAction(runnable).start();
            }
            // Each removed page posts varint 22 followed by its handle as sint64 to the
            // EventChannel on the current thread's looper.
            WireBuffer binaryBuffer = new WireBuffer();
            binaryBuffer.writeVarint(22L);
            binaryBuffer.writeSint64(j);
            byte[] byteArray = binaryBuffer.toByteArray();
            EventChannel.post(Looper.myLooper(), byteArray);
            i2 = i3;
        }
        // Back state is refreshed once, after all removals.
        AppContext.updateBackState();
    }
}
