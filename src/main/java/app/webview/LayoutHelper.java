package app.webview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

// The types of the library internals below (see the note at each of them).
/*
import androidx.recyclerview.widget.RecyclerView;
*/

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/*
import emoji.CompatConfig;
import flatbuf.FlatTable;
import font.FontResources;
import graphics.PaintSupport;
import layout.Measurer;
import measure.MeasureRequest;
import plugin.PluginConfig;
import pool.ObjectPool;
import recycler.RecyclerHost;
import recycler.ViewHolderItem;
import res.FeatureFlags;
import solver.LayoutWidget;
import solver.WidgetContainer;
import typeface.FontCallback;
*/
/*
import viewmodel.CreationDefaults;
*/

/**
 * Serves several unrelated roles chosen by the constructor. kind records which role, and owner,
 * delegate and items hold different types per kind. A method works only on the kind whose types
 * its casts expect; on any other kind it throws ClassCastException.
 */
public final class LayoutHelper {
    public final int kind;
    public Object owner;
    public Object delegate;
    public Object items;
    public LayoutHelper() {
        kind = 6;
    }
    /**
     * No default style resource is passed (0). The TypedArray must be released with
     * recycleAttributes once all reads are done.
     */
    public static LayoutHelper obtain(Context context, AttributeSet attributeSet, int[] attrs, int defStyleAttr) {
        return new LayoutHelper(context, context.obtainStyledAttributes(attributeSet, attrs, defStyleAttr, 0));
    }
    /**
     * A negative index appends after the last raw child. Otherwise index counts only children
     * whose bit is clear and is mapped to a raw offset. The bit goes in at that offset before the
     * child is attached, so bit positions keep matching child positions.
     */
    // RecyclerView's ChildHelper does this work.
    /*
    public void addView(View view, int index, ViewGroup.LayoutParams layoutParams, boolean hidden) {
        RecyclerView recyclerView = ((RecyclerHost) owner).recyclerView;
        int offset;
        if (index < 0) {
            offset = recyclerView.getChildCount();
        } else {
            offset = offsetToChild(index);
        }
        ((NestedBitSet) delegate).insertBit(offset, hidden);
        if (hidden) {
            hideView(view);
        }
        RecyclerView.s(view);
        RecyclerView.a(recyclerView, view, offset, layoutParams);
    }
    */
    // RecyclerView's AdapterHelper does this work.
    /*
    public int adjustOffset(int offset, int start) {
        ArrayList ops = (ArrayList) items;
        int size = ops.size();
        for (int position = start; position < size; position++) {
            ((ViewHolderItem) ops.get(position)).getClass();
        }
        return offset;
    }
    */
    /**
     * Minimums are zeroed while the new size is set, then put back, with negative values stored as
     * 0. pass is recorded on the container in items before its layout runs.
     */
    // ConstraintLayout's BasicMeasure does this work.
    /*
    public void applyBounds(WidgetContainer container, int pass, int width, int height) {
        int minWidth = container.minWidth;
        int minHeight = container.minHeight;
        container.minWidth = 0;
        container.minHeight = 0;
        container.setWidth(width);
        container.setHeight(height);
        if (minWidth < 0) {
            container.minWidth = 0;
        } else {
            container.minWidth = minWidth;
        }
        if (minHeight < 0) {
            container.minHeight = 0;
        } else {
            container.minHeight = minHeight;
        }
        WidgetContainer root = (WidgetContainer) items;
        root.pass = pass;
        root.layout();
    }
    */
    /**
     * Checks whether the paint draws text[start, end) as one glyph, at most once per rasterizer;
     * low bits of 0 mean not yet checked. The bit with value 4 is kept across the update.
     */
    // emoji2's EmojiCompat does this work.
    /*
    public boolean checkGlyph(CharSequence text, int start, int end, androidx.emoji2.text.u_2 rasterizer) {
        // The low two bits cache the result: 1 = glyph missing, 2 = glyph present.
        if ((rasterizer.c & 3) == 0) {
            androidx.emoji2.text.g_2 glyphChecker = (androidx.emoji2.text.g_2) items;
            FlatTable table = rasterizer.b();
            int fieldOffset = table.fieldOffset(8);
            if (fieldOffset != 0) {
                table.buffer.getShort(fieldOffset + table.position);
            }
            androidx.emoji2.text.d_2 defaultChecker = (androidx.emoji2.text.d_2) glyphChecker;
            defaultChecker.getClass();
            ThreadLocal threadLocal = androidx.emoji2.text.d_2.b;
            if (threadLocal.get() == null) {
                threadLocal.set(new StringBuilder());
            }
            StringBuilder sb = (StringBuilder) threadLocal.get();
            sb.setLength(0);
            while (start < end) {
                sb.append(text.charAt(start));
                start++;
            }
            Paint paint = defaultChecker.a;
            String string = sb.toString();
            int apiLevel = PaintSupport.apiLevel;
            boolean hasGlyph = paint.hasGlyph(string);
            int keptBits = rasterizer.c & 4;
            rasterizer.c = hasGlyph ? keptBits | 2 : keptBits | 1;
        }
        return (rasterizer.c & 3) == 2;
    }
    */
    /**
     * Walks text from position to end against the code-point trie in delegate. Up to maxCount
     * sequences are reported to callback, and the walk stops once callback.b returns false. Unless
     * replaceAll is set, sequences the paint already draws are skipped and not counted. position
     * must be below text.length(), even when it equals end, or codePointAt throws.
     */
    // emoji2's EmojiCompat does this work.
    /*
    public Object segment(CharSequence text, int position, int end, int maxCount, boolean replaceAll, androidx.emoji2.text.n_2 callback) {
        androidx.emoji2.text.o_2 state = new androidx.emoji2.text.o_2((androidx.emoji2.text.r_2) ((CompatConfig) delegate).metadataRoot);
        int codePoint = Character.codePointAt(text, position);
        int matchCount = 0;
        boolean keepGoing = true;
        outer:
        while (true) {
            int matchStart = position;
            while (position < end && matchCount < maxCount && keepGoing) {
                SparseArray children = state.c.a;
                androidx.emoji2.text.r_2 node;
                if (children == null) {
                    node = null;
                } else {
                    node = (androidx.emoji2.text.r_2) children.get(codePoint);
                }
                // 1 = no match, restart after the first code point; 2 = keep reading; 3 = emoji found.
                int action;
                if (state.a != 2) {
                    if (node == null) {
                        state.a();
                        action = 1;
                    } else {
                        state.a = 2;
                        state.c = node;
                        state.f = 1;
                        action = 2;
                    }
                } else if (node != null) {
                    state.c = node;
                    state.f++;
                    action = 2;
                } else if (codePoint == 65038) {
                    // text variation selector
                    state.a();
                    action = 1;
                } else if (codePoint != 65039) {
                    androidx.emoji2.text.r_2 current = state.c;
                    if (current.b != null) {
                        if (state.f == 1) {
                            if (!state.b()) {
                                state.a();
                                action = 1;
                            } else {
                                state.d = state.c;
                                state.a();
                                action = 3;
                            }
                        } else {
                            state.d = current;
                            state.a();
                            action = 3;
                        }
                    } else {
                        state.a();
                        action = 1;
                    }
                } else {
                    // emoji variation selector
                    action = 2;
                }
                state.e = codePoint;
                if (action != 1) {
                    if (action != 2) {
                        if (action != 3) {
                            continue;
                        }
                        // A sequence the paint already draws is dropped without counting toward
                        // maxCount, and scanning resumes after it.
                        if (!replaceAll && checkGlyph(text, matchStart, position, state.d.b)) {
                            continue outer;
                        }
                        keepGoing = callback.b(text, matchStart, position, state.d.b);
                        matchCount++;
                        continue outer;
                    }
                    position = Character.charCount(codePoint) + position;
                    if (position < end) {
                        codePoint = Character.codePointAt(text, position);
                    }
                    continue;
                }
                // After a failed match, scanning restarts one code point past matchStart rather
                // than at position. Characters read during the failed attempt can then still begin
                // another sequence.
                position = Character.charCount(Character.codePointAt(text, matchStart)) + matchStart;
                if (position < end) {
                    codePoint = Character.codePointAt(text, position);
                }
                continue outer;
            }
            // A sequence still open at end is emitted under the same rules as inside the loop.
            if (state.a == 2 && state.c.b != null && (state.f > 1 || state.b()) && matchCount < maxCount && keepGoing
                    && (replaceAll || !checkGlyph(text, matchStart, position, state.c.b))) {
                callback.b(text, matchStart, position, state.c.b);
            }
            return callback.a();
        }
    }
    */
    /**
     * The shared request is overwritten from the widget before measuring. A match-constraint
     * dimension (3) with a positive dimensionRatio and resolved default 4 is measured as behavior
     * 1. Returns whether the measurer asked for a solver pass, and strategy is reset to 0
     * afterwards.
     */
    // ConstraintLayout's BasicMeasure does this work.
    /*
    public boolean measureChild(int strategy, LayoutWidget widget, Measurer dependencies) {
        MeasureRequest request = (MeasureRequest) delegate;
        int[] behaviors = widget.dimensionBehaviors;
        int[] matchDefaults = widget.resolvedMatchDefaults;
        request.horizontalBehavior = behaviors[0];
        request.verticalBehavior = behaviors[1];
        request.horizontalDimension = widget.getWidth();
        request.verticalDimension = widget.getHeight();
        request.needsSolverPass = false;
        request.strategy = strategy;
        boolean horizontalMatch = request.horizontalBehavior == 3;
        boolean verticalMatch = request.verticalBehavior == 3;
        boolean horizontalRatio = horizontalMatch && widget.dimensionRatio > 0.0f;
        boolean verticalRatio = verticalMatch && widget.dimensionRatio > 0.0f;
        if (horizontalRatio && matchDefaults[0] == 4) {
            request.horizontalBehavior = 1;
        }
        if (verticalRatio && matchDefaults[1] == 4) {
            request.verticalBehavior = 1;
        }
        dependencies.measure(widget, request);
        widget.setWidth(request.measuredWidth);
        widget.setHeight(request.measuredHeight);
        widget.hasBaseline = request.measuredHasBaseline;
        widget.setBaselineDistance(request.measuredBaseline);
        request.strategy = 0;
        return request.needsSolverPass;
    }
    */
    /**
     * Maps an index that counts only children with a clear bit to a raw child offset, stepping
     * past set bits at the end. Returns -1 for a negative index or when no such child exists.
     */
    // RecyclerView's ChildHelper does this work.
    /*
    public int offsetToChild(int index) {
        NestedBitSet nestedBitSet = (NestedBitSet) delegate;
        if (index < 0) {
            return -1;
        }
        int childCount = ((RecyclerHost) owner).recyclerView.getChildCount();
        int diff;
        for (int offset = index; offset < childCount; offset += diff) {
            diff = index - (offset - nestedBitSet.rank(offset));
            if (diff == 0) {
                while (nestedBitSet.getBit(offset)) {
                    offset++;
                }
                return offset;
            }
        }
        return -1;
    }
    */
    // RecyclerView's ChildHelper does this work.
    /*
    public View getChildAt(int index) {
        return ((RecyclerHost) owner).recyclerView.getChildAt(index);
    }
    */
    // RecyclerView's ChildHelper does this work.
    /*
    public int getChildCount() {
        return ((RecyclerHost) owner).recyclerView.getChildCount();
    }
    */
    /**
     * A resource id is first resolved through FeatureFlags. The TypedArray's own value is used
     * when there is no id or that lookup gives null.
     */
    // appcompat's TintTypedArray does this work.
    /*
    public ColorStateList getColorStateList(int index) {
        TypedArray typedArray = (TypedArray) delegate;
        if (typedArray.hasValue(index)) {
            int resourceId = ((TypedArray) delegate).getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList colorStateList = FeatureFlags.getColorStateList((Context) owner, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return ((TypedArray) delegate).getColorStateList(index);
    }
    */
    // appcompat's TintTypedArray does this work.
    /*
    public Drawable getDrawable(int index) {
        TypedArray typedArray = (TypedArray) delegate;
        if (typedArray.hasValue(index)) {
            int resourceId = ((TypedArray) delegate).getResourceId(index, 0);
            if (resourceId != 0) {
                return FeatureFlags.getDrawable((Context) owner, resourceId);
            }
        }
        return ((TypedArray) delegate).getDrawable(index);
    }
    */
    /**
     * Returns null when the attribute has no resource id or the context is restricted. The
     * TypedValue in items is created once and then reused.
     */
    // appcompat's TintTypedArray does this work.
    /*
    public Typeface getFont(int index, int style, FontCallback fontCallback) {
        int resourceId = ((TypedArray) delegate).getResourceId(index, 0);
        if (resourceId != 0) {
            if (((TypedValue) items) == null) {
                items = new TypedValue();
            }
            Context context = (Context) owner;
            TypedValue typedValue = (TypedValue) items;
            ThreadLocal cache = FontResources.typedValueCache;
            if (!context.isRestricted()) {
                return FontResources.loadFont(context, resourceId, typedValue, style, fontCallback, true, false);
            }
        }
        return null;
    }
    */
    // RecyclerView's ChildHelper does this work.
    /*
    public View getViewAt(int index) {
        int offset = offsetToChild(index);
        return ((RecyclerHost) owner).recyclerView.getChildAt(offset);
    }
    */
    // RecyclerView's ChildHelper does this work.
    /*
    public int getVisibleChildCount() {
        return getChildCount() - ((ArrayList) items).size();
    }
    */
    public boolean hasHiddenViews() {
        return ((ArrayList) delegate).size() > 0;
    }
    // RecyclerView's ChildHelper does this work.
    /*
    public void hideView(View view) {
        ((ArrayList) items).add(view);
        RecyclerView.s(view);
    }
    */
    /**
     * Acts only with no modifier keys and a collapsed cursor. It deletes a whole emoji span that
     * the cursor sits inside, or touches on the side being deleted: the span start when forward,
     * its end otherwise. Returns true only after a deletion, and false for a selected range or no
     * cursor.
     */
    // emoji2's EmojiCompat does this work.
    /*
    public static boolean deleteEmojiSpan(Editable editable, KeyEvent keyEvent, boolean forward) {
        if (KeyEvent.metaStateHasNoModifiers(keyEvent.getMetaState())) {
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                androidx.emoji2.text.v_2[] spans = editable.getSpans(selectionStart, selectionEnd, androidx.emoji2.text.v_2.class);
                if (spans != null && spans.length > 0) {
                    for (androidx.emoji2.text.v_2 span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        if ((forward && spanStart == selectionStart) || ((!forward && spanEnd == selectionStart) || (selectionStart > spanStart && selectionStart < spanEnd))) {
                            editable.delete(spanStart, spanEnd);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    */
    /**
     * The list in owner is cleared and refilled with children having either dimension behavior 3.
     * The dependency graph is then flagged for rebuild.
     */
    // ConstraintLayout's BasicMeasure does this work.
    /*
    public void collectMatchingWidgets(WidgetContainer container) {
        ArrayList matching = (ArrayList) owner;
        matching.clear();
        int size = container.children.size();
        for (int i = 0; i < size; i++) {
            LayoutWidget widget = (LayoutWidget) container.children.get(i);
            int[] behaviors = widget.dimensionBehaviors;
            if (behaviors[0] == 3 || behaviors[1] == 3) {
                matching.add(widget);
            }
        }
        container.dependencyGraph.needsRebuild = true;
    }
    */
    public void recycleAttributes() {
        ((TypedArray) delegate).recycle();
    }
    // RecyclerView's AdapterHelper does this work.
    /*
    public void removeAll(ArrayList ops) {
        int size = ops.size();
        for (int i = 0; i < size; i++) {
            ((ObjectPool) owner).release((ViewHolderItem) ops.get(i));
        }
        ops.clear();
    }
    */
    // RecyclerView's ChildHelper does this work.
    /*
    public void removeViewAt(int index) {
        int offset = offsetToChild(index);
        NestedBitSet nestedBitSet = (NestedBitSet) delegate;
        nestedBitSet.removeBit(offset);
        RecyclerView recyclerView = ((RecyclerHost) owner).recyclerView;
        View childAt = recyclerView.getChildAt(offset);
        if (childAt != null) {
            RecyclerView.s(childAt);
        }
        RecyclerView.b(recyclerView, offset);
    }
    */
    @Override
    public String toString() {
        int i = this.kind;
        if (i == 0) {
            return super.toString();
        }
        if (i == 1) {
            return super.toString();
        }
        if (i != 2) {
            if (i != 3) {
                if (i != 4) {
                    if (i != 5) {
                        if (i != 6) {
                            return super.toString();
                        }
                        return super.toString();
                    }
                    return super.toString();
                }
                return super.toString();
            }
            return super.toString();
        }
        return ((NestedBitSet) this.delegate).toString() + ", hidden list:" + ((ArrayList) this.items).size();
    }
    // RecyclerView's ChildHelper does this work.
    /*
    public void unhideView(View view) {
        if (((ArrayList) items).remove(view)) {
            RecyclerView.s(view);
        }
    }
    */
    public LayoutHelper(Context context, TypedArray typedArray) {
        this.kind = 5;
        this.owner = context;
        this.delegate = typedArray;
    }
    // lifecycle's ViewModelProvider does this work.
    /*
    public LayoutHelper(androidx.lifecycle.K_2 store, androidx.lifecycle.J_2 factory, CreationDefaults defaultCreationExtras) {
        this.kind = 4;
        Checks.checkParameter(store, "store");
        Checks.checkParameter(defaultCreationExtras, "defaultCreationExtras");
        this.owner = store;
        this.delegate = factory;
        this.items = defaultCreationExtras;
    }
    */
    // RecyclerView's ChildHelper does this work.
    /*
    public LayoutHelper(RecyclerHost recyclerHost) {
        this.kind = 2;
        this.owner = recyclerHost;
        this.delegate = new NestedBitSet();
        this.items = new ArrayList();
    }
    */
    /**
     * delegate must be set before segment runs, since segment reads the trie from it. Each
     * code-point array is segmented with maxCount 1 and replaceAll true, so no glyph check runs
     * here.
     */
    // emoji2's EmojiCompat does this work.
    /*
    public LayoutHelper(CompatConfig compatConfig, PluginConfig pluginConfig, androidx.emoji2.text.d_2 glyphChecker, Set set) {
        this.kind = 3;
        this.owner = pluginConfig;
        this.delegate = compatConfig;
        this.items = glyphChecker;
        if (!set.isEmpty()) {
            Iterator it = set.iterator();
            while (it.hasNext()) {
                int[] codePoints = (int[]) it.next();
                String str = new String(codePoints, 0, codePoints.length);
                segment(str, 0, str.length(), 1, true, new EmojiExactMatcher(str, 8));
            }
        }
    }
    */
    // ConstraintLayout's BasicMeasure does this work.
    /*
    public LayoutHelper(WidgetContainer container) {
        this.kind = 7;
        this.owner = new ArrayList();
        this.delegate = new MeasureRequest();
        this.items = container;
    }
    */
    // RecyclerView's AdapterHelper does this work.
    /*
    public LayoutHelper(PluginConfig pluginConfig) {
        this.kind = 1;
        this.owner = new ObjectPool(30);
        this.delegate = new ArrayList();
        this.items = new ArrayList();
        new PluginConfig(13, this);
    }
    */
    /**
     * Fields are read in wire order: two strings, then bytes. The writer must use the same order.
     */
    public LayoutHelper(WireBuffer wireBuffer) {
        this.kind = 0;
        byte[] empty = new byte[0];
        this.owner = "";
        this.delegate = "";
        this.items = empty;
        this.owner = wireBuffer.readString();
        this.delegate = wireBuffer.readString();
        this.items = wireBuffer.readBytes();
    }
}
