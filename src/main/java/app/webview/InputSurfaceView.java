/*
 * Bridges a SurfaceView to native code by encoding Android input as byte messages. Touch, hover,
 * scroll, IME and autofill input is posted through EventChannel on the current looper, while keys
 * go synchronously through MyGoNative.event so the reply can say whether the key was consumed. All
 * state lives in the RootViewTracker passed to the constructor. Its handle is written into each
 * message, inputState drives the editor and autofill answers, and childEntries lists overlays that
 * can claim touches first. The surface callbacks announce the native window and size, request the
 * highest refresh rate, and schedule frames through the tracker's frame callback.
 */
package app.webview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Choreographer;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStructure;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import dev.mygo.MyGoNative;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Objects;

import encoding.EventEncoder;
import events.EventChannel;

public final class InputSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Shared state owner; this view reads its input state and overlay list and writes its native
     * window handle and frame-scheduled flag.
     */
    public final RootViewTracker root;

    public InputSurfaceView(RootViewTracker root, Context context) {
        super(context);
        this.root = root;
        // Registering as the holder's callback is what makes surfaceCreated, surfaceChanged and
        // surfaceDestroyed below run.
        getHolder().addCallback(this);
        // The view must be able to take focus for key events and the soft keyboard to reach
        // onKeyDown and onCreateInputConnection.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Encodes one pointer of a MotionEvent and posts it, with the caller choosing the pointer
     * index and phase. Coordinates are divided by density, so x of 550 px at density 2.75 gives
     * 200.
     */
    public static final void sendPointerEvent(MotionEvent event, RootViewTracker root, double density, int index, String phase) {
        String kind;
        // Stylus maps to pen, mouse to mouse, and a finger or any other tool type to touch.
        int tt = event.getToolType(index);
        if (tt == MotionEvent.TOOL_TYPE_STYLUS) {
            kind = "pen";
        } else {
            if (tt == MotionEvent.TOOL_TYPE_MOUSE) {
                kind = "mouse";
            } else {
                kind = "touch";
            }
        }
        // A button state below 1, such as 0 for a plain finger, is sent as 1, so the button field
        // is never 0. Event time is converted from milliseconds to seconds, so 1500 ms gives 1.5.
        byte[] bytes = EventEncoder.encodePointer(root.handle, event.getPointerId(index), phase, kind,
                event.getX(index) / density, event.getY(index) / density, event.getPressure(index),
                event.getButtonState() >= 1L ? event.getButtonState() : 1L,
                (double)event.getEventTime() / 1000.0);
        EventChannel.post(Looper.myLooper(), bytes);
    }

    /**
     * Forwards one key press or release to native code and waits for the reply. Returning false
     * lets onKeyDown and onKeyUp fall back to the default handling.
     */
    public final boolean handleKey(int keyCode, KeyEvent event, boolean down) {
        // Named keys come from the shared keyCodeNames table. Other keys fall back to the
        // character they produce, and a key with neither is not forwarded at all.
        String name = (String)RootViewTracker.keyCodeNames.get(Integer.valueOf(keyCode));
        if (name == null) {
            Integer num = (event.getUnicodeChar() > 0) ? Integer.valueOf(event.getUnicodeChar()) : null;
            name = (num != null) ? new String(Character.toChars(num)) : null;
            if (name == null) {
                return false;
            }
        }
        // Modifier bit mask is shift 1, ctrl 2, alt 4 and meta 8, so Ctrl+Shift gives 3.
        long mods = 0L;
        if (event.isShiftPressed()) mods = (long)1;
        if (event.isCtrlPressed())  mods |= 2L;
        if (event.isAltPressed())   mods |= 4L;
        if (event.isMetaPressed())  mods |= 8L;
        // Stays empty when the key produces no character, which also rules out the text fallback
        // below.
        String unicode = "";
        if (event.getUnicodeChar() > 0) {
            unicode = new String(Character.toChars(event.getUnicodeChar()));
        }
        WireBuffer request = new WireBuffer();
        request.writeVarint((long)49);
        request.writeSint64(this.root.handle);
        request.writeBool(down);
        request.writeString(name);
        request.writeString(unicode);
        request.writeSint64(mods);
        request.writeBool(event.getRepeatCount() > 0);
        // The second argument tells native code whether this call runs on the main thread. Unlike
        // the posted pointer events, the reply is read before returning.
        byte[] result = MyGoNative.event(
                request.toByteArray(),
                Looper.myLooper() == Looper.getMainLooper());
        // A null reply counts as not consumed.
        WireBuffer buf = (result != null) ? new WireBuffer(result) : null;
        if (buf == null) {
            return false;
        }
        boolean consumed = buf.readBool();
        // unhandled printable key presses are delivered as text input
        if (!consumed && down && this.root.inputState.enabled
                && unicode.length() > 0
                && RootViewTracker.keyCodeNames.get(Integer.valueOf(keyCode)) == null) {
            // Example: the a key gives name a and unicode a. If native code does not consume it
            // and text input is enabled, a is inserted as text and the key reports handled. Keys
            // found in keyCodeNames never take this path, even if they produce a character.
            RootViewTracker.applyTextState(this.root,
                    EventEncoder.textEvent(this.root.handle, false, 0L, 0L, unicode));
            return true;
        }
        return consumed;
    }

    @Override
    public final void autofill(SparseArray<AutofillValue> values) {
        // Values are looked up under the same virtual id that onProvideAutofillVirtualStructure
        // gives its child. Only text values are applied, and only while input is enabled.
        AutofillValue value = values.get(this.root.virtualId);
        if (value != null && this.root.inputState.enabled && value.isText()) {
            // Autofilled text is sent with true and the span 0 to textLength, where typed text
            // passes false, 0 and 0.
            RootViewTracker.applyTextState(this.root, EventEncoder.textEvent(
                    this.root.handle, true, 0L,
                    this.root.inputState.textLength,
                    value.getTextValue().toString()));
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first down of a gesture is tested against overlays; later events of the gesture
        // go to whichever view took the down.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Coordinates are truncated to whole pixels for the Rect tests.
            int sx = (int)event.getX();
            int sy = (int)event.getY();
            ListIterator rev = this.root.childEntries.listIterator(this.root.childEntries.size());
            // overlays are checked from the topmost one down; a touch inside one of
            // an overlay's rects passes on to the next overlay
            overlays:
            while (rev.hasPrevious()) {
                OverlayHolder he = (OverlayHolder)rev.previous();
                // A visible overlay whose frame holds the point claims the touch, unless one of
                // its clip rects also holds it.
                if (he.wrapper.getVisibility() == View.VISIBLE
                        && he.frame.contains(sx, sy)) {
                    Iterator rit = ((Iterable) he.clipRects).iterator();
                    while (rit.hasNext()) {
                        Rect r = (Rect)rit.next();
                        if (r.contains(sx, sy)) {
                            continue overlays;
                        }
                    }
                    if (!(event.getActionMasked() != MotionEvent.ACTION_DOWN)) {
                        // Only the point is posted, in density-independent units and tagged with
                        // the root handle; nothing identifies which overlay matched.
                        long handle = this.root.handle;
                        double x = event.getX() / RootViewTracker.getDensity();
                        double y = event.getY() / RootViewTracker.getDensity();
                        WireBuffer buf = EventChannel.newEvent(13L, handle);
                        buf.writeDouble(x);
                        buf.writeDouble(y);
                        byte[] bytes = buf.toByteArray();
                        EventChannel.post(Looper.myLooper(), bytes);
                    }
                    // Returning false on ACTION_DOWN tells the parent this view did not take the
                    // gesture, so it gets no further events of it.
                    return false;
                }
            }
        }
        // Reached when no overlay claimed the point or the event is not a down.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final AccessibilityNodeProvider getAccessibilityNodeProvider() {
        // A new provider wrapping the shared tracker is built on each call.
        return new AccessibilityProvider(this.root);
    }

    @Override
    public final boolean onCheckIsTextEditor() {
        // Reports being an editor only while text input is enabled, matching
        // onCreateInputConnection returning null otherwise.
        return this.root.inputState.enabled;
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo info) {
        ConfigData is = this.root.inputState;
        if (!is.enabled) {
            // With no connection, the soft keyboard has nothing to edit.
            return null;
        }
        info.inputType = RootViewTracker.inputTypeFor(this.root, is);
        boolean multiline = is.multiline;
        String label = is.label;
        // 0x2000000 is IME_FLAG_NO_FULLSCREEN, and the low bits pick the enter-key action: 6 done,
        // 3 search, 2 go, 5 next, 4 send, 1 none. An unknown label gives done, or none when
        // multiline is set.
        int base = 0x2000000 | 6;
        if ("search".equals(label)) {
            base = 0x2000000 | 3;
        } else if ("go".equals(label)) {
            base = 0x2000000 | 2;
        } else if ("done".equals(label)) {
            // done → leave base as 6
        } else if ("next".equals(label)) {
            base = 0x2000000 | 5;
        } else if ("send".equals(label)) {
            base = 0x2000000 | 4;
        } else if (multiline) {
            base = 0x2000000 | 1;
        }
        // Example: multiline with an empty label gives 0x2000000 | 1 here and then also gains
        // 0x40000000 below.
        info.imeOptions = base;
        // 0x40000000 is IME_FLAG_NO_ENTER_ACTION. It is added only for multiline input with no
        // label, so the enter key is not replaced by an action.
        if (multiline && label.length() == 0) {
            info.imeOptions |= 0x40000000;
        }
        // Selection offsets are held as longs and narrowed to int for EditorInfo.
        info.initialSelStart = (int)is.selectionStart;
        info.initialSelEnd   = (int)is.selectionEnd;
        info.packageName = getContext().getPackageName();
        // The connection receives both the tracker and this view.
        return new EditorInputConnection(this.root, this);
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        // Only ACTION_SCROLL from pointer-class sources is handled here; other generic motion gets
        // the default handling.
        if (event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)
                && event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            double density = RootViewTracker.getDensity();
            long handle = this.root.handle;
            double x = event.getX() / density;
            double y = event.getY() / density;
            // Axis values are negated and scaled by 48 without dividing by density, so an
            // AXIS_VSCROLL of 1.0 gives a scrollY of -48.0.
            double scrollX = -event.getAxisValue(MotionEvent.AXIS_HSCROLL) * 48.0;
            double scrollY = -event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 48.0;
            WireBuffer buf = EventChannel.newEvent(48L, handle);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(scrollX);
            buf.writeDouble(scrollY);
            buf.writeBool(false);
            buf.writeString("");
            byte[] bytes = buf.toByteArray();
            EventChannel.post(Looper.myLooper(), bytes);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public final boolean onHoverEvent(MotionEvent event) {
        double density = RootViewTracker.getDensity();
        // Hover exit becomes cancel, and every other hover action, enter included, becomes move.
        String phase = (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) ? "cancel" : "move";
        // Hover is always reported as mouse pointer 0 with zero pressure and no buttons, whatever
        // the actual tool.
        byte[] bytes = EventEncoder.encodePointer(this.root.handle, 0L, phase, "mouse",
                event.getX() / density, event.getY() / density, 0.0,
                0L, (double)event.getEventTime() / 1000.0);
        EventChannel.post(Looper.myLooper(), bytes);
        // Returns true for every hover event, so the default hover handling never runs.
        return true;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Because of the short-circuit, the default key handling runs only when handleKey reports
        // the key unconsumed.
        return this.handleKey(keyCode, event, true) || super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        return this.handleKey(keyCode, event, false) || super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onProvideAutofillVirtualStructure(ViewStructure structure, int flags) {
        // The class name is set even when no child is added below.
        structure.setClassName(InputSurfaceView.class.getName());
        ConfigData is = this.root.inputState;
        String hint = RootViewTracker.autofillHint(is);
        // A child is described only for an enabled field that has an autofill hint.
        if (!this.root.inputState.enabled || hint == null) return;
        // addChildCount returns the index of the first new slot, which newChild then fills.
        ViewStructure child = structure.newChild(structure.addChildCount(1));
        AutofillId afId = structure.getAutofillId();
        Objects.requireNonNull(afId);
        // This virtual id must match the key that autofill() reads values from.
        child.setAutofillId(afId, this.root.virtualId);
        child.setClassName("android.widget.EditText");
        child.setAutofillType(1);
        child.setAutofillHints(new String[]{hint});
        child.setInputType(RootViewTracker.inputTypeFor(this.root, is));
        // Obscured input is flagged as sensitive data.
        child.setDataIsSensitive(is.obscured);
        child.setVisibility(View.VISIBLE);
        child.setFocused(true);
        child.setFocusable(true);
        child.setEnabled(true);
        // setDimens takes left, top, scroll x, scroll y, width and height. So x and
        // y become the position, width and height become the size, and all are converted
        // from density-independent units to pixels.
        child.setDimens(
                (int)(is.x * RootViewTracker.getDensity()),
                (int)(is.y * RootViewTracker.getDensity()),
                0, 0,
                (int)(is.width * RootViewTracker.getDensity()),
                (int)(is.height * RootViewTracker.getDensity()));
        // The value offered is the full current text taken from the tracker.
        child.setAutofillValue(
                AutofillValue.forText(this.root.fullText(is)));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        double density = RootViewTracker.getDensity();
        switch (event.getActionMasked()) {
            // Down and up carry only the pointer that changed, picked by the action index. Move
            // and cancel send every pointer, since one MotionEvent holds them all.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                sendPointerEvent(event, this.root, density, event.getActionIndex(), "down");
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                sendPointerEvent(event, this.root, density, event.getActionIndex(), "up");
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    sendPointerEvent(event, this.root, density, i, "move");
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    sendPointerEvent(event, this.root, density, i, "cancel");
                }
                break;
            default:
                break;
        }
        // Returns true on every event, so this view keeps receiving the whole gesture after the
        // down.
        return true;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Frame-rate hints need API 30; below that, only the flush and frame scheduling run.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            Display d = getDisplay();
            Float limit = null;
            if (d != null) {
                Display.Mode[] modes = d.getSupportedModes();
                if (modes != null && modes.length > 0) {
                    // highest refresh rate among the supported modes
                    float max = modes[0].getRefreshRate();
                    for (int k = 1; k < modes.length; k++) {
                        max = Math.max(max, modes[k].getRefreshRate());
                    }
                    // Example: supported modes of 60, 90 and 120 Hz give a limit of 120.
                    limit = max;
                }
            }
            if (limit != null) {
                float rate = limit.floatValue();
                try {
                    // Any failure of the frame-rate request is swallowed, so the flush and
                    // scheduling below still run.
                    ApiCompat.setFrameRate(holder.getSurface(), rate);
                } catch (Throwable t) {
                    // ignored
                }
            }
        }
        // The tracker is flushed on every size or format change, before a frame is requested.
        this.root.flush();
        // The flag means a frame callback is posted only when one is not already marked as
        // scheduled.
        if (!this.root.frameScheduled) {
            this.root.frameScheduled = true;
            Choreographer.getInstance().postFrameCallback(this.root.frameCallback);
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        // The handle is stored on the tracker first because the message below reads it back from
        // there.
        this.root.nativeWindowHandle = MyGoNative.nativeWindow(surface);
        Display display = getDisplay();
        Float limit = null;
        if (display != null) {
            Display.Mode[] modes = display.getSupportedModes();
            if (modes != null && modes.length > 0) {
                // highest refresh rate among the supported modes
                float max = modes[0].getRefreshRate();
                for (int k = 1; k < modes.length; k++) {
                    max = Math.max(max, modes[k].getRefreshRate());
                }
                limit = max;
            }
        }
        // Fallback order is the highest supported mode, then the display's current rate, then 60
        // when no display is attached.
        double maxRate;
        if (limit != null) {
            maxRate = limit.floatValue();
        } else {
            Display d2 = getDisplay();
            maxRate = (d2 != null) ? d2.getRefreshRate() : 60.0;
        }
        long handle = this.root.handle;
        long window = this.root.nativeWindowHandle;
        // Size is sent in density-independent units, so 1080 px wide at density 3.0 gives 360,
        // with the density sent alongside.
        double width = (double)getWidth()  / RootViewTracker.getDensity();
        double height = (double)getHeight() / RootViewTracker.getDensity();
        double density = RootViewTracker.getDensity();
        WireBuffer buf = EventChannel.newEvent(45L, handle);
        buf.writeSint64(window);
        buf.writeDouble(width);
        buf.writeDouble(height);
        buf.writeDouble(density);
        buf.writeDouble(maxRate);
        byte[] bodyBytes = buf.toByteArray();
        EventChannel.post(Looper.myLooper(), bodyBytes);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing the native window is left to the tracker.
        this.root.releaseWindow();
    }
}
