/*
 * Encoders begin with newEvent, which writes the kind as a varint and the id as a sint64; they
 * then append their own fields, and post hands the finished bytes over. For example, newEvent(20,
 * id) starts MenuCallback's event.
 */
package events;

import android.os.Looper;

import app.webview.WireBuffer;
import dev.mygo.MyGoNative;

/** Sends events to the native side and starts their encoding: a varint kind, then a sint64 id. */
public final class EventChannel {
    private EventChannel() {
    }

    /** Hands the event to the native side, telling it whether the caller is on the main looper; any reply is dropped. */
    public static void post(Looper looper, byte[] data) {
        MyGoNative.event(data, looper == Looper.getMainLooper());
    }

    /** A buffer holding the event kind and the window handle or call id. */
    public static WireBuffer newEvent(long kind, long id) {
        WireBuffer buffer = new WireBuffer();
        buffer.writeVarint(kind);
        buffer.writeSint64(id);
        return buffer;
    }
}
