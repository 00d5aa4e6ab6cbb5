/*
 * Robolectric tests for the native text window's input surface: surface lifetime, pointer and
 * wheel events, keys, the IME connection, input types, autofill, the accessibility node tree and
 * the selection menu. openText launches the activity, opens window 1 in text mode and shows it,
 * and returns its RootViewTracker. state then pushes the input state through host call 0x49. The
 * tests queue stub replies with NativeApp.queueReply before each action that waits on the native
 * side, because the view uses the reply to decide whether the action was consumed and what the
 * text now is. Recorded events are decoded field by field, in order, through AppProcess.fields.
 */
package dev.mygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import actions.AccessibilityHost;
import app.webview.AppContext;
import app.webview.InputSurfaceView;
import app.webview.RootViewTracker;
import app.webview.SelectionActionCallback;
import app.webview.WireBuffer;
import dev.mygo.stub.NativeApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * Each test calls this first, so every case starts from a fresh launch with window 1 shown.
     */
    private static RootViewTracker openText(long id) throws Exception {
        AppProcess.launch();
        AppProcess.open(id, true, 0, "", "", List.of());
        AppProcess.show(id);
        return AppContext.findWebWindow(id);
    }

    /** Host 0x49: the input state; type and enter hint, then the cached text and its selection. */
    private static void state(long id, boolean enabled, String type, String enter, String text, long length, long selection) {
        // The fields go in this order: window id, enabled flag, two integers, the rectangle (10,
        // 20, 50, 30), three false flags, input type, enter hint, two empty strings, and the
        // autofill hint "username". The cached text follows, with its offset, the full length,
        // selection start and end, and two -1 values.
        AppProcess.call(0x49, m -> {
            m.writeSint64(id);
            m.writeBool(enabled);
            m.writeSint64(0);
            m.writeSint64(1);
            for (double v : new double[] {10, 20, 50, 30}) m.writeDouble(v);
            m.writeBool(false);
            m.writeBool(false);
            m.writeBool(false);
            m.writeString(type);
            m.writeString(enter);
            m.writeString("");
            m.writeString("");
            m.writeString("username");
            m.writeString(text);
            m.writeSint64(0);
            m.writeSint64(length);
            m.writeSint64(selection);
            m.writeSint64(selection);
            m.writeSint64(-1);
            m.writeSint64(-1);
        });
    }

    /** The native side's answer to an edit: the text state it now has. */
    private static byte[] textState(String text, long selection) {
        // Uses the same layout as the tail of state(): text, offset 0, length, a collapsed
        // selection, two -1 values, then four zero doubles. The view reads it back as its new
        // cached text.
        WireBuffer reply = new WireBuffer();
        reply.writeString(text);
        reply.writeSint64(0);
        reply.writeSint64(text.length());
        reply.writeSint64(selection);
        reply.writeSint64(selection);
        reply.writeSint64(-1);
        reply.writeSint64(-1);
        for (int i = 0; i < 4; i++) reply.writeDouble(0);
        return reply.toByteArray();
    }

    private static List<String> phases() {
        List<String> out = new ArrayList<>();
        // Each pointer event is read as window id, pointer id, phase and tool, and turned into
        // strings such as "5 down touch".
        for (byte[] event : NativeApp.events(47)) {
            WireBuffer f = AppProcess.fields(event);
            f.readSint64();
            long pointer = f.readSint64();
            out.add(pointer + " " + f.readString() + " " + f.readString());
        }
        return out;
    }

    @Test
    public void theSurfaceReportsItsWindowAndFrames() throws Exception {
        RootViewTracker input = openText(1);
        InputSurfaceView surface = input.inputView;
        NativeApp.reset();
        // Calling surfaceCreated directly reports event 45 with the window id and a native window
        // handle, which the tracker also keeps.
        surface.surfaceCreated(surface.getHolder());
        WireBuffer created = AppProcess.fields(NativeApp.events(45).get(0));
        assertEquals(1, created.readSint64());
        long window = created.readSint64();
        assertNotEquals(0, window);
        assertEquals(window, input.nativeWindowHandle);

        // Two size changes within the same 50 ms produce a single frame event 44.
        surface.surfaceChanged(surface.getHolder(), 0, 100, 100);
        surface.surfaceChanged(surface.getHolder(), 0, 120, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, NativeApp.events(44).size());
        // Two 0x48 frame requests for window 1 are also merged into one more frame event, making
        // two in all.
        AppProcess.call(0x48, m -> m.writeSint64(1));
        AppProcess.call(0x48, m -> m.writeSint64(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(2, NativeApp.events(44).size());

        surface.surfaceDestroyed(surface.getHolder());
        // Closing window 1 after its surface is gone reports event 46 once and clears the stored
        // handle to 0.
        AppProcess.call(0x0C, m -> m.writeSint64(1));
        assertEquals(1, NativeApp.events(46).size());
        assertEquals(0, input.nativeWindowHandle);
    }

    @Test
    public void touchHoverAndWheel() throws Exception {
        RootViewTracker input = openText(1);
        InputSurfaceView surface = input.inputView;
        // Pixel coordinates are divided by this density before they are sent.
        double density = RootViewTracker.getDensity();
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = 5 + i;
            // Pointer ids are 5 (finger) and 6 (stylus); a stylus is reported with the tool "pen".
            props[i].toolType = i == 0 ? MotionEvent.TOOL_TYPE_FINGER : MotionEvent.TOOL_TYPE_STYLUS;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 * (i + 1);
            coords[i].y = 40;
            coords[i].pressure = 0.5f;
        }
        NativeApp.reset();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // POINTER_UP carries action index 0, so pointer 5 is the one that goes up. The MOVE before
        // it reports both pointers, one event each.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 15, MotionEvent.ACTION_POINTER_UP, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(List.of("5 down touch", "6 down pen", "5 move touch", "6 move pen", "5 up touch"), phases());
        // The second event is pointer 6 going down. Its x of 200 px comes out as 200 / density and
        // its pressure as 0.5, followed by a count of 1. Its time is in seconds: t + 5 ms becomes
        // (t + 5) / 1000.0.
        WireBuffer first = AppProcess.fields(NativeApp.events(47).get(1));
        first.readSint64();
        first.readSint64();
        first.readString();
        first.readString();
        assertEquals(200 / density, first.readDouble(), 1e-6);
        assertEquals(40 / density, first.readDouble(), 1e-6);
        assertEquals(0.5, first.readDouble(), 1e-6);
        assertEquals(1, first.readSint64());
        assertEquals((t + 5) / 1000.0, first.readDouble(), 1e-9);

        NativeApp.reset();
        // Hover from a device with no touch pointer is reported as pointer 0 with the "mouse"
        // tool, and a hover exit is reported as "cancel".
        surface.onHoverEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_MOVE, 10, 10, 0));
        surface.onHoverEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_EXIT, 10, 10, 0));
        assertEquals(List.of("0 move mouse", "0 cancel mouse"), phases());

        MotionEvent.PointerCoords wheel = new MotionEvent.PointerCoords();
        wheel.setAxisValue(MotionEvent.AXIS_VSCROLL, -1);
        MotionEvent scroll = MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {props[0]},
                new MotionEvent.PointerCoords[] {wheel}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        assertTrue(surface.onGenericMotionEvent(scroll));
        WireBuffer wheelEvent = AppProcess.fields(NativeApp.events(48).get(0));
        wheelEvent.readSint64();
        wheelEvent.readDouble();
        wheelEvent.readDouble();
        assertEquals(0, wheelEvent.readDouble(), 0);
        // A vertical wheel value of -1 arrives as a horizontal delta of 0 and a vertical delta of
        // 48.
        assertEquals(48, wheelEvent.readDouble(), 0);
    }

    @Test
    public void aTouchOnAChildWindowIsLeftToIt() throws Exception {
        RootViewTracker input = openText(1);
        // Window 2 is opened as a child of window 1, so it appears in the parent's childEntries.
        AppProcess.open(2, false, 1, "", "", List.of());
        input.childEntries.get(0).wrapper.setVisibility(android.view.View.VISIBLE);
        // The child covers (0, 0) to (50, 50), and only (0, 0) to (10, 10) is clipped out of it.
        input.childEntries.get(0).frame = new android.graphics.Rect(0, 0, 50, 50);
        input.childEntries.get(0).clipRects = List.of(new android.graphics.Rect(0, 0, 10, 10));
        NativeApp.reset();
        long t = SystemClock.uptimeMillis();
        // Inside a clip rect the touch is the text window's; elsewhere in the child it is the child's.
        input.inputView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(NativeApp.events(13).isEmpty());
        // The touch at (30, 30) falls in the child outside its clip rect, so the surface returns
        // false and reports event 13 instead of a pointer event. The one pointer event 47 comes
        // from the earlier touch at (5, 5).
        assertFalse(input.inputView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 30, 0)));
        assertEquals(1, NativeApp.events(13).size());
        assertEquals(1, NativeApp.events(47).size());
    }

    @Test
    public void keysGoToTheNativeSide() throws Exception {
        RootViewTracker input = openText(1);
        state(1, true, "", "", "", 0, 0);
        InputSurfaceView surface = input.inputView;
        NativeApp.reset();
        // A reply of 1 tells the view that the native side consumed the key, so onKeyDown returns
        // true.
        NativeApp.queueReply(49, new byte[] {1});
        assertTrue(surface.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        WireBuffer enter = AppProcess.fields(NativeApp.events(49).get(0));
        assertEquals(1, enter.readSint64());
        // The key event lists the window id, true for a press, and the key name.
        assertTrue(enter.readBool());
        assertEquals("Enter", enter.readString());

        // An unconsumed printable key while input is enabled becomes text.
        NativeApp.queueReply(49, new byte[] {0});
        KeyEvent a = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON);
        assertTrue(surface.onKeyDown(KeyEvent.KEYCODE_A, a));
        WireBuffer shifted = AppProcess.fields(NativeApp.events(49).get(1));
        shifted.readSint64();
        shifted.readBool();
        assertEquals("A", shifted.readString());
        assertEquals("A", shifted.readString());
        // The shifted A is sent with the key name "A", the text "A" and modifier value 1.
        assertEquals(1, shifted.readSint64());
        WireBuffer typed = AppProcess.fields(NativeApp.events(50).get(0));
        typed.readSint64();
        // The typed text is sent as event 50 with false, then two integers, then the text.
        assertFalse(typed.readBool());
        typed.readSint64();
        typed.readSint64();
        assertEquals("A", typed.readString());

        // Without a reply the key is not consumed and nothing is typed.
        assertFalse(surface.onKeyUp(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B)));
        assertEquals(1, NativeApp.events(50).size());
    }

    @Test
    public void theInputConnectionEditsThroughTheNativeSide() throws Exception {
        RootViewTracker input = openText(1);
        InputSurfaceView surface = input.inputView;
        state(1, false, "", "", "", 0, 0);
        // A disabled input state gives no input connection, so no IME attaches.
        assertNull(surface.onCreateInputConnection(new EditorInfo()));

        state(1, true, "email", "send", "hello", 5, 5);
        EditorInfo info = new EditorInfo();
        InputConnection ic = surface.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, info.inputType);
        // The email type maps to a text class with the email variation. The "send" hint becomes
        // IME_ACTION_SEND, and full-screen editing is always turned off.
        assertEquals(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEND, info.imeOptions);
        assertEquals(5, info.initialSelStart);

        NativeApp.reset();
        // The queued reply becomes the new cached state after the commit. The later read of six
        // characters before the cursor is served from it without another call.
        NativeApp.queueReply(50, textState("hello!", 6));
        ic.commitText("!", 1);
        WireBuffer commit = AppProcess.fields(NativeApp.events(50).get(0));
        commit.readSint64();
        commit.readBool();
        commit.readSint64();
        commit.readSint64();
        assertEquals("!", commit.readString());
        assertEquals("hello!", ic.getTextBeforeCursor(6, 0).toString());
        assertEquals(6, input.inputState.selectionEnd);

        NativeApp.queueReply(53, textState("hell", 4));
        ic.deleteSurroundingText(2, 0);
        WireBuffer delete = AppProcess.fields(NativeApp.events(53).get(0));
        delete.readSint64();
        // Deleting two characters before the cursor sends the count 2 as event 53, and the reply
        // updates the cached text to "hell".
        assertEquals(2, delete.readSint64());
        assertEquals("hell", input.inputState.textValue);

        // Composing text goes out as its own event 51.
        ic.setComposingText("lo", 1);
        assertEquals(1, NativeApp.events(51).size());
        ic.performContextMenuAction(android.R.id.selectAll);
        ic.performEditorAction(EditorInfo.IME_ACTION_SEND);
        List<String> commands = new ArrayList<>();
        for (byte[] event : NativeApp.events(55)) {
            WireBuffer f = AppProcess.fields(event);
            f.readSint64();
            commands.add(f.readString());
        }
        // Select all and the send editor action both arrive as command event 55, and the editor
        // action is sent as "newline".
        assertEquals(List.of("selectAll", "newline"), commands);

        // Text outside the cached range comes from the native side (57).
        state(1, true, "", "", "lo", 200, 200);
        WireBuffer range = new WireBuffer();
        range.writeString("abc");
        range.writeSint64(0);
        range.writeSint64(0);
        NativeApp.queueReply(57, range.toByteArray());
        assertEquals("abc", ic.getTextBeforeCursor(3, 0).toString());
        WireBuffer asked = AppProcess.fields(NativeApp.events(57).get(0));
        asked.readSint64();
        assertEquals(197, asked.readSint64());
        assertEquals(200, asked.readSint64());
    }

    @Test
    public void inputTypesForEachKind() throws Exception {
        RootViewTracker input = openText(1);
        String[] types = {"number", "url", "email", "phone", "decimal", "", "search", "text"};
        // These are Android InputType bit values. Number is 2, URL is text plus URI (17), email is
        // text plus email address (33), phone is 3, and decimal is number with signed and decimal
        // flags (12290). An empty type and "search" both give text with sentence capitals and
        // auto-correct; "text" gives plain text, 1.
        int[] expected = {2, 17, 33, 3, 12290, 1 | 16384 | 32768, 1 | 16384 | 32768, 1};
        for (int i = 0; i < types.length; i++) {
            state(1, true, types[i], "", "", 0, 0);
            assertEquals(types[i], expected[i], RootViewTracker.inputTypeFor(input, input.inputState));
        }
    }

    @Test
    public void autofillSendsTheFilledText() throws Exception {
        RootViewTracker input = openText(1);
        state(1, true, "", "", "old", 3, 3);
        // The autofill hint is the "username" string that state() sends.
        assertEquals("username", RootViewTracker.autofillHint(input.inputState));
        NativeApp.reset();
        SparseArray<AutofillValue> values = new SparseArray<>();
        values.put(input.virtualId, AutofillValue.forText("ann"));
        input.inputView.autofill(values);
        WireBuffer filled = AppProcess.fields(NativeApp.events(50).get(0));
        filled.readSint64();
        assertTrue(filled.readBool());
        // The filled text replaces offsets 0 to 3, which cover all of "old".
        assertEquals(0, filled.readSint64());
        assertEquals(3, filled.readSint64());
        assertEquals("ann", filled.readString());

        // A disabled field takes no autofill.
        state(1, false, "", "", "old", 3, 3);
        input.inputView.autofill(values);
        // No second text event is added after the field is disabled.
        assertEquals(1, NativeApp.events(50).size());
    }

    private static byte[] nodes() {
        WireBuffer records = new WireBuffer();
        // Each row is a node id, a second value, label, text, and two integer flags, written
        // around a fixed rectangle. The asserts tie node 7's row to an EditText with password set
        // and node 8's row to a clickable Button; the row with id 0 is not counted among the
        // host's children.
        Object[][] rows = {{7L, 9L, "Name", "ann", 0x80L, 0L}, {8L, 2L, "Send", "", 0L, 1L}, {0L, 0L, "", "", 0L, 0L}};
        for (Object[] row : rows) {
            records.writeSint64((Long) row[0]);
            records.writeSint64(0);
            records.writeSint64((Long) row[1]);
            records.writeString((String) row[2]);
            records.writeString((String) row[3]);
            records.writeString("");
            for (double v : new double[] {10, 20, 100, 40}) records.writeDouble(v);
            records.writeSint64((Long) row[4]);
            records.writeSint64((Long) row[5]);
            records.writeSint64(0);
        }
        WireBuffer reply = new WireBuffer();
        // The whole record list goes out as one bytes field inside the reply.
        reply.writeBytes(records.toByteArray());
        return reply.toByteArray();
    }

    @Test
    public void accessibilityNodesComeFromTheNativeSide() throws Exception {
        RootViewTracker input = openText(1);
        shadowOf(input.context.getSystemService(android.view.accessibility.AccessibilityManager.class)).setEnabled(true);
        AccessibilityNodeProvider provider = input.inputView.getAccessibilityNodeProvider();
        NativeApp.reset();
        NativeApp.queueReply(61, nodes());
        // Id -1 is the host node; building it fetches the node list through event 61.
        AccessibilityNodeInfo host = provider.createAccessibilityNodeInfo(-1);
        assertEquals(2, host.getChildCount());
        AccessibilityNodeInfo name = provider.createAccessibilityNodeInfo(7);
        assertEquals("android.widget.EditText", name.getClassName());
        assertEquals("ann", name.getText().toString());
        assertTrue(name.isPassword());
        AccessibilityNodeInfo send = provider.createAccessibilityNodeInfo(8);
        assertEquals("android.widget.Button", send.getClassName());
        assertTrue(send.isClickable());
        // An id missing from the list gives null. All four lookups share the one fetch, as the
        // single event 61 shows.
        assertNull(provider.createAccessibilityNodeInfo(99));
        assertEquals(1, NativeApp.events(61).size());

        NativeApp.queueReply(62, new byte[] {1});
        // A click on node 8 is sent as a "press" action through event 62, and the queued reply of
        // 1 makes it succeed.
        assertTrue(provider.performAction(8, AccessibilityNodeInfo.ACTION_CLICK, null));
        WireBuffer press = AppProcess.fields(NativeApp.events(62).get(0));
        press.readSint64();
        assertEquals(8, press.readSint64());
        assertEquals("press", press.readString());
        // Scrolling the button reports false. Accessibility focus is kept locally in
        // focusedNodeId.
        assertFalse(provider.performAction(8, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        assertTrue(provider.performAction(7, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        assertEquals(7, input.focusedNodeId);

        // 0x4B refreshes the list: the next node asks again.
        AppProcess.call(0x4B, m -> { m.writeSint64(1); m.writeSint64(0); });
        NativeApp.queueReply(61, nodes());
        provider.createAccessibilityNodeInfo(-1);
        assertEquals(2, NativeApp.events(61).size());

        // Focusing window 1 turns on a back callback. Pressing back then sends event 11 with
        // "invoked" rather than leaving the activity.
        AppProcess.call(0x4E, m -> { m.writeSint64(1); m.writeBool(true); });
        assertTrue(input.getFocused());
        assertTrue(AppContext.activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
        NativeApp.reset();
        AppContext.activity.getOnBackPressedDispatcher().onBackPressed();
        WireBuffer back = AppProcess.fields(NativeApp.events(11).get(0));
        assertEquals(1, back.readSint64());
        assertEquals("invoked", back.readString());
    }

    @Test
    public void selectionMenuAndPointer() throws Exception {
        RootViewTracker input = openText(1);
        AccessibilityHost actions = new AccessibilityHost(1);
        // Unknown action names get no menu item. Each item's id is the action's index in this
        // list, which is why paste gets id 2.
        actions.items = List.of("copy", "unknown", "paste");
        SelectionActionCallback callback = new SelectionActionCallback(actions, input, new android.graphics.Rect());
        Menu menu = new RoboMenu();
        callback.onCreateActionMode(null, menu);
        assertEquals(2, menu.size());
        assertEquals(2, menu.getItem(1).getItemId());
        NativeApp.reset();
        MenuItem paste = menu.getItem(1);
        // The callback only needs an ActionMode instance, so every method here is an empty stub.
        android.view.ActionMode mode = new android.view.ActionMode() {
            public void setTitle(CharSequence title) { }
            public void setTitle(int resId) { }
            public void setSubtitle(CharSequence subtitle) { }
            public void setSubtitle(int resId) { }
            public void setCustomView(android.view.View view) { }
            public void invalidate() { }
            public void finish() { }
            public Menu getMenu() { return menu; }
            public CharSequence getTitle() { return null; }
            public CharSequence getSubtitle() { return null; }
            public android.view.View getCustomView() { return null; }
            public android.view.MenuInflater getMenuInflater() { return null; }
        };
        callback.onActionItemClicked(mode, paste);
        WireBuffer command = AppProcess.fields(NativeApp.events(55).get(0));
        command.readSint64();
        assertEquals("paste", command.readString());

        // Setting the cursor kind "text" for window 1 switches the input view to the system text
        // pointer icon.
        AppProcess.call(0x4A, m -> { m.writeSint64(1); m.writeString("text"); });
        assertEquals(PointerIcon.getSystemIcon(input.context, PointerIcon.TYPE_TEXT), input.inputView.getPointerIcon());
    }
}
