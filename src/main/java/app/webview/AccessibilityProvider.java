/*
 * Supplies the virtual accessibility tree of a view whose content is drawn natively. Node
 * descriptions are fetched from MyGoNative as one encoded message, cached on the RootViewTracker,
 * and turned into AccessibilityNodeInfo objects placed over its inputView.
 * createAccessibilityNodeInfo builds either the host node, with one child per cached record, or a
 * single child node by id. performAction keeps the accessibility focus id on the tracker and
 * forwards press, increment and decrement to native code. The cache is reused while
 * tracker.pendingEntries is non-null, so setting it to null is what makes the next call query
 * native code again.
 */
package app.webview;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

// Kind 1 is androidx.core's AccessibilityNodeProviderCompat, which wraps its own provider.
/*
import accessibility.AccessibilityHost;
*/
import kotlin.collections.CollectionsKt;
import events.EventChannel;
/*
import nodes.NodeWrapper;
*/

import dev.mygo.MyGoNative;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Kind 0 serves the nodes of a {@link RootViewTracker}; kind 1 forwards to an {@link AccessibilityHost}.
 */
public final class AccessibilityProvider extends AccessibilityNodeProvider {
    /**
     * Picks the branch in each switch: 0 takes the default branches, 1 the case 1 branches; the
     * RootViewTracker constructor sets 0.
     */
    public final int kind;
    /**
     * Holds the object that matches kind; the default branches cast it to RootViewTracker.
     */
    public final Object target;

    public AccessibilityProvider(final RootViewTracker tracker) {
        this.kind = 0;
        this.target = tracker;
    }

    /*
    public AccessibilityProvider(final AccessibilityHost host) {
        this.kind = 1;
        this.target = host;
    }
    */

    @Override
    public void addExtraDataToAccessibilityNodeInfo(final int n, final AccessibilityNodeInfo accessibilityNodeInfo, final String s, final Bundle bundle) {
        // Kind 0 keeps the platform default; kind 1 adds no extra data.
        switch (this.kind) {
            default: {
                super.addExtraDataToAccessibilityNodeInfo(n, accessibilityNodeInfo, s, bundle);
                break;
            }
            case 1: {
                break;
            }
        }
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(final int n) {
        final int kind = this.kind;
        final Object target = this.target;
        switch (kind) {
            default: {
                final RootViewTracker rootViewTracker = (RootViewTracker)target;
                final View surfaceView = rootViewTracker.inputView;
                List entries;
                // A native query happens only when the cache is null. A null reply leaves the
                // cache null, so this call sees an empty list and the next call asks again.
                if ((entries = rootViewTracker.pendingEntries) == null) {
                    entries = CollectionsKt.emptyList();
                    final long handle2 = rootViewTracker.handle2;
                    final WireBuffer wireBuffer = new WireBuffer();
                    // The request is varint tag 61 followed by the tracker's handle2 as sint64.
                    wireBuffer.writeVarint(61L);
                    wireBuffer.writeSint64(handle2);
                    // The second argument tells native code whether the call is running on the
                    // main looper thread.
                    final byte[] event = MyGoNative.event(wireBuffer.toByteArray(), Looper.myLooper() == Looper.getMainLooper());
                    final WireBuffer reply;
                    if (event != null) {
                        reply = new WireBuffer(event);
                    }
                    else {
                        reply = null;
                    }
                    if (reply != null) {
                        // The reply's first field is a byte string that holds the concatenated
                        // node records.
                        final WireBuffer records = new WireBuffer(reply.readBytes());
                        final ArrayList pendingEntries = new ArrayList();
                        // Records end with one whose id is 0; nodes without type, hint and value are skipped.
                        while (true) {
                            final long id = records.readSint64();
                            // The second field of each record is read and dropped to keep the
                            // reader aligned.
                            records.readSint64();
                            final long type = records.readSint64();
                            final String hint = records.readString();
                            final String value = records.readString();
                            final String tooltip = records.readString();
                            final double x = records.readDouble();
                            final double y = records.readDouble();
                            final double width = records.readDouble();
                            final double height = records.readDouble();
                            final long flags = records.readSint64();
                            final long actions = records.readSint64();
                            final NodeRecord record = new NodeRecord(id, type, hint, value, tooltip, x, y, width, height, flags, actions);
                            // One more trailing field is consumed for every record, the
                            // terminating one included, so the next read starts at the following
                            // record's id.
                            records.readSint64();
                            if (id == 0L) {
                                break;
                            }
                            if (type == 0L && hint.length() == 0 && value.length() == 0) {
                                continue;
                            }
                            pendingEntries.add(record);
                        }
                        entries = pendingEntries;
                        rootViewTracker.pendingEntries = pendingEntries;
                    }
                }
                // -1 is AccessibilityNodeProvider.HOST_VIEW_ID. Any other value is a virtual id,
                // matched against the low 32 bits of each record id.
                if (n != -1) {
                    NodeRecord nodeRecord = null;
                    final Iterator iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        final NodeRecord candidate = (NodeRecord)iterator.next();
                        if ((int)candidate.id == n) {
                            nodeRecord = candidate;
                            break;
                        }
                    }
                    if (nodeRecord == null) {
                        // An id that is not in the cached list yields no node.
                        return null;
                    }
                    final String tooltip = nodeRecord.tooltip;
                    final String hint = nodeRecord.hint;
                    final long actions = nodeRecord.actions;
                    final long flags = nodeRecord.flags;
                    final String value = nodeRecord.value;
                    final long type = nodeRecord.type;
                    // The node is a virtual child of inputView with id n and is parented to that
                    // view.
                    final AccessibilityNodeInfo obtain = AccessibilityNodeInfo.obtain(surfaceView, n);
                    obtain.setParent(surfaceView);
                    obtain.setPackageName((CharSequence)rootViewTracker.context.getPackageName());
                    String className;
                    // Record types 2, 31, 40 and 18 report as Button, types 4 to 10 map to the
                    // listed widget classes, and any other type is a plain View.
                    if (type != 2L && type != 31L && type != 40L && type != 18L) {
                        if (type == 4L) {
                            className = "android.widget.CheckBox";
                        }
                        else if (type == 5L) {
                            className = "android.widget.RadioButton";
                        }
                        else if (type == 6L) {
                            className = "android.widget.Switch";
                        }
                        else if (type == 7L) {
                            className = "android.widget.SeekBar";
                        }
                        else if (type == 8L) {
                            className = "android.widget.ProgressBar";
                        }
                        else if (type == 9L) {
                            className = "android.widget.EditText";
                        }
                        else if (type == 10L) {
                            className = "android.widget.ImageView";
                        }
                        else {
                            className = "android.view.View";
                        }
                    }
                    else {
                        className = "android.widget.Button";
                    }
                    obtain.setClassName((CharSequence)className);
                    // Type 9 shows value as its text and hint as its hint text. The hint counts as
                    // showing only while value is empty, and flag bit 0x80 makes the field a
                    // password field.
                    if (type == 9L) {
                        obtain.setEditable(true);
                        String text;
                        if (value.length() == 0) {
                            text = null;
                        }
                        else {
                            text = value;
                        }
                        obtain.setText((CharSequence)text);
                        obtain.setHintText((CharSequence)hint);
                        obtain.setShowingHintText(value.length() == 0);
                        obtain.setPassword((flags & 0x80L) != 0x0L);
                    }
                    else {
                        // Other types speak the hint as their text and use a non-empty value as
                        // the state description.
                        String text2;
                        if (hint.length() == 0) {
                            text2 = null;
                        }
                        else {
                            text2 = hint;
                        }
                        obtain.setText((CharSequence)text2);
                        if (value.length() > 0) {
                            obtain.setStateDescription((CharSequence)value);
                        }
                    }
                    if (tooltip.length() > 0) {
                        obtain.setTooltipText((CharSequence)tooltip);
                    }
                    // Record coordinates are scaled by density and each edge is truncated on its
                    // own, then offset by inputView's screen position. For example, x=10, y=20,
                    // width=30, height=40 at density 2.0 give (20, 40, 80, 120), and a view at
                    // screen (0, 100) makes that (20, 140, 80, 220).
                    final double density = RootViewTracker.getDensity();
                    final double x = nodeRecord.x;
                    final double y = nodeRecord.y;
                    final int right = (int)((x + nodeRecord.width) * density);
                    final int bottom = (int)((y + nodeRecord.height) * density);
                    final Rect bounds = new Rect((int)(x * density), (int)(y * density), right, bottom);
                    final int[] array = new int[2];
                    surfaceView.getLocationOnScreen(array);
                    bounds.offset(array[0], array[1]);
                    obtain.setBoundsInScreen(bounds);
                    // Flag bit 0x2 marks a node disabled, 0x4 checked and 0x10 selected.
                    obtain.setEnabled((flags & 0x2L) == 0x0L);
                    obtain.setChecked((flags & 0x4L) != 0x0L);
                    // A linear search makes types 4, 5, 6 and 31 checkable; index ends at -1 when
                    // no type matches.
                    final long[] values = { 4L, 5L, 6L, 31L };
                    int index = 0;
                    while (true) {
                        if (index >= 4) {
                            index = -1;
                            break;
                        }
                        if (type == values[index]) {
                            break;
                        }
                        index++;
                    }
                    obtain.setCheckable(index >= 0);
                    obtain.setSelected((flags & 0x10L) != 0x0L);
                    // Type 43 marks a heading.
                    obtain.setHeading(type == 43L);
                    obtain.setVisibleToUser(true);
                    obtain.setFocusable(true);
                    // Every node is reported visible and focusable. It is offered either the focus
                    // action or the clear-focus action, depending on whether n is the tracker's
                    // focused id.
                    obtain.setAccessibilityFocused(rootViewTracker.focusedNodeId == n);
                    obtain.addAction(rootViewTracker.focusedNodeId == n
                            ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                            : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
                    // Action bit 0x1 makes the node clickable. Bits 0x4 and 0x8 offer scroll
                    // forward and backward, which performAction sends as increment and decrement.
                    if ((actions & 0x1L) != 0x0L) {
                        obtain.setClickable(true);
                        obtain.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                    }
                    if ((actions & 0x4L) != 0x0L) {
                        obtain.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                    }
                    if ((actions & 0x8L) != 0x0L) {
                        obtain.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                    }
                    return obtain;
                }
                // The host node is the view's own info plus one virtual child per cached record,
                // in list order.
                final AccessibilityNodeInfo obtain2 = AccessibilityNodeInfo.obtain(surfaceView);
                surfaceView.onInitializeAccessibilityNodeInfo(obtain2);
                final Iterator iterator2 = entries.iterator();
                while (iterator2.hasNext()) {
                    obtain2.addChild(surfaceView, (int)((NodeRecord)iterator2.next()).id);
                }
                return obtain2;
            }
            /*
            case 1: {
                final NodeWrapper node = ((AccessibilityHost)target).findNode(n);
                AccessibilityNodeInfo node2;
                if (node == null) {
                    node2 = null;
                }
                else {
                    node2 = node.node;
                }
                return node2;
            }
            */
        }
    }

    @Override
    public List findAccessibilityNodeInfosByText(final String s, final int n) {
        // Kind 0 uses the platform's default text search; kind 1 returns null.
        switch (this.kind) {
            default: {
                return super.findAccessibilityNodeInfosByText(s, n);
            }
            case 1: {
                return null;
            }
        }
    }

    @Override
    public AccessibilityNodeInfo findFocus(final int n) {
        // Every kind takes the platform's default focus lookup.
        switch (this.kind) {
            default: {
                return super.findFocus(n);
            }
            /*
            case 1: {
                final NodeWrapper focusNode = ((AccessibilityHost)this.target).findFocusNode(n);
                AccessibilityNodeInfo node;
                if (focusNode == null) {
                    node = null;
                }
                else {
                    node = focusNode.node;
                }
                return node;
            }
            */
        }
    }

    @Override
    public final boolean performAction(final int n, final int i, final Bundle bundle) {
        final int kind = this.kind;
        final Object target = this.target;
        switch (kind) {
            default: {
                final RootViewTracker rootViewTracker = (RootViewTracker)target;
                // 64 is ACTION_ACCESSIBILITY_FOCUS. Moving focus sends
                // TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED (65536) for the old id, unless that id is
                // -1, then TYPE_VIEW_ACCESSIBILITY_FOCUSED (32768) for the new id; moving from 5
                // to 3 sends cleared for 5, then focused for 3. Focusing the id that already has
                // focus sends nothing but still returns true.
                if (i == 64) {
                    final int focusedNodeId = rootViewTracker.focusedNodeId;
                    if (focusedNodeId != n) {
                        rootViewTracker.focusedNodeId = n;
                        if (focusedNodeId != -1) {
                            RootViewTracker.sendAccessibilityEvent(rootViewTracker, focusedNodeId, 65536);
                        }
                        RootViewTracker.sendAccessibilityEvent(rootViewTracker, n, 32768);
                    }
                    return true;
                }
                // 128 is ACTION_CLEAR_ACCESSIBILITY_FOCUS. It clears focus and notifies only when
                // n holds focus, and it reports success either way.
                if (i == 128) {
                    if (rootViewTracker.focusedNodeId == n) {
                        rootViewTracker.focusedNodeId = -1;
                        RootViewTracker.sendAccessibilityEvent(rootViewTracker, n, 65536);
                    }
                    return true;
                }
                final String command;
                // ACTION_CLICK (16), ACTION_SCROLL_FORWARD (4096) and ACTION_SCROLL_BACKWARD
                // (8192) become named commands; any other action is refused.
                if (i == 16) {
                    command = "press";
                }
                else if (i == 4096) {
                    command = "increment";
                }
                else if (i == 8192) {
                    command = "decrement";
                }
                else {
                    return false;
                }
                // The message is tag 62 and handle2 from EventChannel.newEvent, followed by the
                // virtual id and the command name.
                final WireBuffer wireBuffer = EventChannel.newEvent(62L, rootViewTracker.handle2);
                wireBuffer.writeSint64((long)n);
                wireBuffer.writeString(command);
                final byte[] event = MyGoNative.event(wireBuffer.toByteArray(), Looper.myLooper() == Looper.getMainLooper());
                final WireBuffer reply;
                if (event != null) {
                    reply = new WireBuffer(event);
                }
                else {
                    reply = null;
                }
                // The result is the reply's boolean; a null reply counts as not handled.
                boolean handled = false;
                if (reply != null) {
                    handled = reply.readBool();
                }
                return handled;
            }
            /*
            case 1: {
                return ((AccessibilityHost)target).performAction(n, i, bundle);
            }
            */
        }
    }
}
