/*
 * Test helpers that reset the app to its new-process state and make host calls the way the native
 * app does. fresh wipes the static state kept in AppContext, PageNavigator and ViewFactory and
 * resets NativeApp. launch runs fresh, builds MyGoActivity through Robolectric and waits for the
 * native start. call encodes an operation and wraps Host.call's reply in a buffer, and the open,
 * show and push helpers build on it.
 */
package dev.mygo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.webview.AppContext;
import app.webview.PageNavigator;
import app.webview.ViewFactory;
import app.webview.WireBuffer;
import dev.mygo.stub.NativeApp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test runs as a new app process: the app's process-wide state is cleared, as a new process
 * would have it, and the native stand-in forgets what it received.
 */
final class AppProcess {
    private AppProcess() {
    }

    /**
     * These statics survive between tests in one JVM, so each is set back to its starting value; a
     * static added to these classes without a reset here would carry over into the next test.
     */
    static void fresh() {
        NativeApp.reset();
        AppContext.activity = null;
        AppContext.app = null;
        AppContext.context = null;
        AppContext.root = null;
        AppContext.started = false;
        AppContext.ready = false;
        AppContext.visible = false;
        AppContext.backState = null;
        AppContext.pendingPermissions = new ArrayList<>();
        AppContext.windows.clear();
        AppContext.openDocumentCallbacks.clear();
        AppContext.saveCallbacks.clear();
        AppContext.INSTANCE.setNetworkCallbackRegistered(false);
        AppContext.INSTANCE.setNightMode("auto");
        AppContext.INSTANCE.setImmersive(false);
        AppContext.INSTANCE.setRequestedOrientation(-1);
        PageNavigator.stacks.clear();
        PageNavigator.tabBars.clear();
        PageNavigator.titleStates.clear();
        ViewFactory.listeners.clear();
        ViewFactory.bridges.clear();
        ViewFactory.handlers.clear();
        // FileProvider keeps its roots per authority for the process; each test has new folders.
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            // sCache is private, so reflection makes it readable; if the field can't be found or
            // read, the AssertionError fails the test instead of leaving stale roots in place.
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A new process launches MyGoActivity and waits for the native app's start. */
    static ActivityController<MyGoActivity> launch() throws InterruptedException {
        return launch(null);
    }

    static ActivityController<MyGoActivity> launch(Intent intent) throws InterruptedException {
        fresh();
        // setup drives the activity through create, start, resume and visible before the wait
        // begins.
        ActivityController<MyGoActivity> controller = Robolectric.buildActivity(MyGoActivity.class, intent).setup();
        awaitStart();
        return controller;
    }

    static void awaitStart() throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, and idles the main looper
        // each time so that queued start work can run; it returns without failing when the limit
        // passes with no start.
        for (int i = 0; i < 500 && NativeApp.starts() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static void idle() {
        // Runs every task that is due now on the paused Robolectric main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Host.call as the native app makes it: the operation, then its fields. */
    static WireBuffer call(int op, Consumer<WireBuffer> fields) {
        WireBuffer message = new WireBuffer();
        message.writeVarint(op);
        fields.accept(message);
        byte[] reply = Host.call(message.toByteArray());
        // A null reply from Host.call is returned as null, not as an empty buffer.
        return reply == null ? null : new WireBuffer(reply);
    }

    static WireBuffer call(int op) {
        return call(op, m -> { });
    }

    /** Host.call 0x07: opens a window and answers the error text, "" on success. */
    static String open(long id, boolean isNative, long parent, String viewName, String options, List<String> origins) {
        // The fields must follow Host 0x07's order exactly; every field this helper doesn't vary
        // is written as false, zero, an empty string or an empty list.
        return call(0x07, m -> {
            m.writeSint64(id);
            m.writeBool(isNative);
            m.writeBool(false);
            m.writeSint64(0);
            m.writeBool(false);
            m.writeStringList(origins);
            m.writeStringList(List.of());
            m.writeStringList(List.of());
            m.writeString("");
            m.writeString("");
            m.writeBool(false);
            m.writeBool(false);
            m.writeBool(false);
            m.writeBool(false);
            m.writeSint64(parent);
            m.writeString(viewName);
            m.writeString(options);
        }).readString();
    }

    static String openWeb(long id) {
        return open(id, false, 0, "", "", List.of());
    }

    /** Host.call 0x0A: shows a window. */
    static void show(long id) {
        // The helper idles the main looper after the call, so work that the call queued on the
        // main thread has run before the test continues.
        call(0x0A, m -> m.writeSint64(id));
        idle();
    }

    /** Host.call 0x16: pushes child as a page above parent. */
    static void push(long parent, long child, String title) {
        call(0x16, m -> {
            m.writeSint64(parent);
            m.writeSint64(child);
            m.writeString(title);
            m.writeBool(false);
        });
        idle();
    }

    /** The fields of an event after its kind. */
    static WireBuffer fields(byte[] event) {
        // Skipping the varint kind leaves the buffer at the sint64 handle or call id, which
        // EventChannel.newEvent writes next.
        WireBuffer buffer = new WireBuffer(event);
        buffer.readVarint();
        return buffer;
    }
}
