/*
 * Wraps the natives that libmygoapp exports for tests; kind reads each event's leading
 * little-endian base-128 varint, so bytes 0x81 0x01 give 1 + (1 << 7) = 129.
 */
package dev.mygo.stub;

import dev.mygo.MyGoNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-side handle on the native app's stand-in (stubs/native/mygoapp.c, loaded as libmygoapp by
 * MyGoNative): the events the native side received, whether the app was started, and replies
 * queued for an event kind, as the native app would answer. Test class path only.
 */
public final class NativeApp {
    static {
        // MyGoNative's class initializer loads libmygoapp, which also holds these natives.
        MyGoNative.INSTANCE.getClass();
    }

    private NativeApp() {
    }

    /** Every event received so far, in order, each beginning with its varint kind. */
    public static native byte[][] events();

    /** Native.send calls as code, handle, arg triples. */
    public static native long[] sends();

    /** How often the native app was started. */
    public static native int starts();

    /** Queues the reply for the next event of this kind. */
    public static native void queueReply(int kind, byte[] reply);

    /** Forgets everything received and queued. */
    public static native void reset();

    /** The received events of one kind, in order. */
    public static List<byte[]> events(int kind) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] event : events()) {
            if (kind(event) == kind) {
                out.add(event);
            }
        }
        return out;
    }

    /** The kinds of every received event, in order. */
    public static List<Integer> kinds() {
        List<Integer> out = new ArrayList<>();
        for (byte[] event : events()) {
            out.add(kind(event));
        }
        return out;
    }

    private static int kind(byte[] event) {
        int value = 0;
        for (int i = 0, shift = 0; i < event.length; i++, shift += 7) {
            value |= (event[i] & 0x7f) << shift;
            if ((event[i] & 0x80) == 0) {
                break;
            }
        }
        return value;
    }
}
