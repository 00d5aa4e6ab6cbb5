/*
 * Tests for Native, which loads a native module's Kotlin object by class name, answers invoke,
 * direct and op calls from the native side, and keeps handles, continuations and tasks. Errors are
 * encoded by writeError and parsed back by readError. The layout is little-endian: a code byte,
 * two strings each prefixed with a 64-bit length, a zero 64-bit value, then the message. Tests set
 * up and inspect Native's internal maps through getObjects, getConts and getTasks. This lets each
 * op be checked by its effect on that state.
 */
package dev.mygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;

import app.webview.AppContext;
import app.webview.BridgeException;
import app.webview.ViewFactory;
import app.webview.ViewPage;
import app.webview.WireBuffer;
import app.webview.WireWriter;
import bridge.GoException;
import bridge.UnsupportedException;
import dev.mygo.stub.NativeApp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    /** A native module's Kotlin object, as an app would bring it. */
    public static final class Module implements NativeModule {
        public static final Module INSTANCE = new Module();
    }

    /**
     * Its INSTANCE is not a NativeModule, so init fails with a ClassCastException instead of a
     * missing-class message.
     */
    public static final class NotAModule {
        public static final Object INSTANCE = new Object();
    }

    /** Reads writeError's layout: code, "", class name, 0, message. */
    private static String[] readError(ByteBuffer in) {
        // The code is a single signed byte; it is kept as a string so the whole record compares as
        // one array.
        int code = in.get();
        String[] fields = new String[4];
        fields[0] = String.valueOf(code);
        fields[1] = readString(in);
        fields[2] = readString(in);
        // The fourth value is 0 in every case here; it is asserted inline, so the array holds only
        // the strings.
        assertEquals(0L, in.getLong());
        fields[3] = readString(in);
        return fields;
    }

    private static String readString(ByteBuffer in) {
        // The 64-bit length is read in the caller's byte order and cast to int.
        byte[] bytes = new byte[(int) in.getLong()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String[] errorOf(Throwable e) {
        WireWriter w = new WireWriter();
        // A 4-byte start buffer forces writeError to grow it; w.pos marks how many bytes were
        // written.
        w.buf = new byte[4];
        Native.INSTANCE.writeError(w, e);
        return readError(ByteBuffer.wrap(w.buf, 0, w.pos).order(ByteOrder.LITTLE_ENDIAN));
    }

    @Test
    public void initLoadsOnlyANativeModule() {
        // Null means the module loaded; a missing class returns a message naming both the module
        // and the class.
        assertNull(Native.init("m", Module.class.getName(), 0));
        assertEquals("the app has no Kotlin of the native module m (app.Missing): build it with mygo build",
                Native.init("m", "app.Missing", 0));
        assertTrue(Native.init("m", NotAModule.class.getName(), 0)
                .startsWith("loading the Kotlin of the native module m: java.lang.ClassCastException"));
    }

    @Test
    public void invokeOfAModuleThatIsNotLoaded() {
        // The reply frame starts with a 64-bit 1, then an error with code 3 (the BridgeException
        // code) and nothing after it; direct just returns 0.
        ByteBuffer frame = ByteBuffer.wrap(Native.invoke("maps", "route", 0, new byte[0], 9)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1L, frame.getLong());
        assertArrayEquals(new String[] {"3", "", "", "native: maps is not loaded"}, readError(frame));
        assertFalse(frame.hasRemaining());
        assertEquals(0L, Native.direct("maps", "route", 0, new long[0]));
    }

    @Test
    public void writeErrorCodesEachKind() {
        assertArrayEquals(new String[] {"2", "", "", "no"}, errorOf(new UnsupportedException("no")));
        assertArrayEquals(new String[] {"3", "", "", "closed"}, errorOf(new BridgeException("closed")));
        assertArrayEquals(new String[] {"5", "", "", "go"}, errorOf(new GoException("go")));
        assertArrayEquals(new String[] {"4", "", "", "stop"}, errorOf(new CancellationException("stop")));
        // Any other exception gets code 0, with its class name in the third field, and the class
        // name again as the message because getMessage is null.
        assertArrayEquals(new String[] {"0", "", "java.lang.IllegalStateException", "java.lang.IllegalStateException"},
                errorOf(new IllegalStateException()));
    }

    @Test
    public void opsReleaseResumeAndCancel() {
        // retain returns a handle that maps to the object; the release op removes that entry.
        long handle = Native.INSTANCE.retain$mygo_release("kept");
        assertSame("kept", Native.INSTANCE.getObjects$mygo_release().get(handle));
        Native.op("m", "release", handle, 0, null);
        assertNull(Native.INSTANCE.getObjects$mygo_release().get(handle));

        AtomicReference<byte[]> answer = new AtomicReference<>();
        Native.INSTANCE.getConts$mygo_release().put(7L, bytes -> { answer.set(bytes); return Unit.INSTANCE; });
        // The continuation for id 7 receives the op's fourth argument as a 64-bit little-endian
        // value, followed by the payload: 1 gives 1,0,0,0,0,0,0,0 and then 9,8,7.
        Native.op("m", "resume", 7, 1, new byte[] {9, 8, 7});
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 9, 8, 7}, answer.get());

        Job job = JobKt.Job(null);
        Native.INSTANCE.getTasks$mygo_release().jobs.put(11L, job);
        // Cancelling a live job cancels it and removes it from jobs.
        Native.op("m", "cancel", 11, 0, null);
        assertTrue(job.isCancelled());
        assertTrue(Native.INSTANCE.getTasks$mygo_release().jobs.isEmpty());

        // For a task already marked done, cancel only drops it from done and does not record it as
        // canceled.
        Native.INSTANCE.getTasks$mygo_release().done.add(12L);
        Native.op("m", "cancel", 12, 0, null);
        assertFalse(Native.INSTANCE.getTasks$mygo_release().done.contains(12L));
        assertFalse(Native.INSTANCE.getTasks$mygo_release().canceled.contains(12L));

        // A cancel that comes before its task is remembered.
        Native.op("m", "cancel", 13, 0, null);
        assertTrue(Native.INSTANCE.getTasks$mygo_release().canceled.contains(13L));
    }

    @Test
    public void onMainRunsTheBodyOnTheMainThread() throws Exception {
        AppProcess.launch();
        Thread main = Thread.currentThread();
        // On the test thread, which is Robolectric's main thread, onMain returns the body's value.
        assertEquals(Integer.valueOf(1), Native.INSTANCE.onMain(() -> 1));

        AtomicReference<Object> result = new AtomicReference<>();
        // From another thread, the body runs on main, and an exception thrown there is rethrown to
        // the caller.
        Thread caller = new Thread(() -> {
            result.set(Native.INSTANCE.onMain(() -> Thread.currentThread() == main ? "main" : "other"));
            try {
                Native.INSTANCE.onMain(() -> { throw new IllegalStateException("failed on main"); });
            } catch (IllegalStateException e) {
                result.set(result.get() + ", " + e.getMessage());
            }
        });
        caller.start();
        // The main looper is idled in a loop while the caller lives, so bodies posted to the main
        // thread get to run.
        while (caller.isAlive()) {
            AppProcess.idle();
            Thread.sleep(5);
        }
        assertEquals("main, failed on main", result.get());
    }

    @Test
    public void aCollectedHolderReleasesItsHandle() throws Exception {
        NativeApp.reset();
        // Handle 77 is tied to an object with no other reference; once that object is collected, a
        // send of 5, 77, 0 is recorded. The loop waits up to 200 rounds of gc and a 10 ms sleep.
        Native.INSTANCE.releaseWith$mygo_release(new Object(), 77);
        for (int i = 0; i < 200 && NativeApp.sends().length == 0; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertArrayEquals(new long[] {5, 77, 0}, NativeApp.sends());
    }

    @Test
    public void pluginViewsAndMissingPlugins() throws Exception {
        MyGoActivity activity = AppProcess.launch().get();
        View view = new View(activity);
        long handle = Native.INSTANCE.retain$mygo_release(view);
        // The mygo.native factory takes the handle as a decimal string and returns the retained
        // view; a string that is not a number gives null.
        assertSame(view, ViewFactory.createView("mygo.native", AppContext.context, String.valueOf(handle)));
        assertNull(ViewFactory.createView("mygo.native", AppContext.context, "not a number"));

        // Opening a window with a view type makes it a ViewPage that hosts the created view; an
        // unknown type returns an error string.
        assertEquals("", AppProcess.open(3, false, 0, "mygo.native", String.valueOf(handle), java.util.List.of()));
        assertSame(view, ((ViewPage) AppContext.windows.get(3L)).getTargetView());
        assertEquals("mygo: no view maps.MapView in this app", AppProcess.open(4, false, 0, "maps.MapView", "{}", java.util.List.of()));
        // A registered handler builds the view from the parsed options.
        View map = new View(activity);
        // A handler registered under a type receives the options parsed into a JSONObject.
        ViewFactory.handlers.put("maps.Map", (Function2<Context, JSONObject, View>) (c, options) -> options.optInt("zoom") == 3 ? map : null);
        assertEquals("", AppProcess.open(5, false, 0, "maps.Map", "{\"zoom\":3}", java.util.List.of()));
        assertSame(map, ((ViewPage) AppContext.windows.get(5L)).getTargetView());

        NativeApp.reset();
        // Asking window 3 for the unknown plugin camera replies with kind 14: the window id, an
        // empty string, the message and NoPlugin.
        AppProcess.call(0x43, m -> {
            m.writeSint64(3);
            m.writeString("camera");
            m.writeString("");
            m.writeString("");
            m.writeString("");
        });
        WireBuffer event = AppProcess.fields(NativeApp.events(14).get(0));
        assertEquals(3, event.readSint64());
        assertEquals("", event.readString());
        assertEquals("no plugin camera in this app", event.readString());
        assertEquals("NoPlugin", event.readString());
    }
}
