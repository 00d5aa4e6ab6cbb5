/*
 * Hosts the app's activity and turns Android lifecycle callbacks, intents, activity results and
 * permission results into small WireBuffer-encoded events for the native side. Most events are
 * queued with EventChannel.post on the current looper, while the stop and resume visibility events
 * go straight through MyGoNative.event. Process-wide state lives in AppContext: onCreate builds
 * the root FrameLayout and its MutableContextWrapper once per process and re-parents them into
 * each new activity instance. Pending callbacks are kept in maps keyed by request code and removed
 * as they are answered, so each fires at most once.
 */
package dev.mygo;

import overlay.OverlayHost;


import app.webview.ViewFactory;
import app.webview.PreDrawWaiter;
import app.webview.WebViewContainer;
import app.webview.WireBuffer;
import app.webview.NamedRecord;
import app.webview.StreamCopyTask;
import app.webview.TaskRunnable;
import app.webview.ResourceExtractor;
import app.webview.TimeZoneReceiver;
import app.webview.AppContext;
import app.webview.Notifier;
import app.webview.SizeChangeListener;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import androidx.core.view.ViewCompat;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.text.StringsKt;

import events.EventChannel;

import encoding.EventEncoder;

import kotlin.jvm.internal.Intrinsics;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class MyGoActivity extends ComponentActivity {
    /**
     * Copy of the most recent configuration, set first in onCreate, so onConfigurationChanged can
     * diff each new configuration against the previous one.
     */
    public Configuration lastConfiguration;

    public MyGoActivity() {
    }

    /**
     * Posts up to two events for one intent: one carrying the notification string extra, and one
     * carrying the URI of a VIEW intent as a one-element string list.
     */
    public static void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        HashMap factories = ViewFactory.factories;
        String string = intent.getStringExtra("mygo.notification");
        if (string != null) {
            // The extra is removed before posting, so a later call with the same Intent object,
            // such as onCreate passing getIntent() again, does not repeat the notification event.
            intent.removeExtra("mygo.notification");
            WireBuffer wireBuffer = new WireBuffer();
            wireBuffer.writeVarint(43);
            wireBuffer.writeString(string);
            EventChannel.post(Looper.myLooper(), wireBuffer.toByteArray());
        }
        Uri data = intent.getData();
        // Both conditions are required: a VIEW intent with no data, or data on another action,
        // posts nothing.
        if (data != null && Intrinsics.areEqual(intent.getAction(), "android.intent.action.VIEW")) {
            List result = EventEncoder.listOf(data.toString());
            WireBuffer wireBuffer2 = new WireBuffer();
            wireBuffer2.writeVarint(7);
            wireBuffer2.writeStringList(result);
            EventChannel.post(Looper.myLooper(), wireBuffer2.toByteArray());
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri data;
        super.onActivityResult(requestCode, resultCode, intent);
        AppContext appContext = AppContext.INSTANCE;
        // remove both looks up and unregisters the callback, so a repeated result for the same
        // code falls through to the later checks.
        Function2 callback2 = (Function2) ViewFactory.bridges.remove(Integer.valueOf(requestCode));
        if (callback2 != null) {
            callback2.invoke(resultCode, intent);
            return;
        }
        Pair entry = (Pair) AppContext.saveCallbacks.remove(Integer.valueOf(requestCode));
        List empty = CollectionsKt.emptyList();
        if (entry != null) {
            long longValue = ((Number) entry.getFirst()).longValue();
            String name = (String) entry.getSecond();
            if (intent == null || (data = intent.getData()) == null) {
                data = null;
            }
            // -1 is Activity.RESULT_OK; a cancel, or OK with no URI, answers the waiting call with
            // an empty list and empty string instead of leaving it pending.
            if (resultCode != -1 || data == null) {
                EventChannel.post(Looper.myLooper(), EventEncoder.encodeResult(longValue, empty, ""));
            } else {
                // Copying from the chosen URI runs on a new thread so stream I/O stays off the
                // main thread.
                new Thread(new StreamCopyTask(data, longValue, name)).start();
            }
            return;
        }
        Long callbackId = (Long) AppContext.openDocumentCallbacks.remove(Integer.valueOf(requestCode));
        if (callbackId != null) {
            if (resultCode != -1 || intent == null) {
                EventChannel.post(Looper.myLooper(), EventEncoder.encodeResult(callbackId, empty, ""));
            } else {
                List arrayList = new ArrayList();
                ClipData clipData = intent.getClipData();
                // Multi-select pickers return their URIs in ClipData; for example, picking three
                // files adds three URIs here.
                if (clipData != null) {
                    int itemCount = clipData.getItemCount();
                    for (int index = 0; index < itemCount; index++) {
                        arrayList.add(clipData.getItemAt(index).getUri());
                    }
                }
                // A single pick may arrive only as getData, so that URI is used just when ClipData
                // gave nothing.
                if (arrayList.isEmpty() && (data = intent.getData()) != null) {
                    arrayList.add(data);
                }
                new Thread(new TaskRunnable(arrayList, callbackId, 0)).start();
            }
            return;
        }
        // WebView file chooser result
        if (requestCode == 28027) {
            ValueCallback fileCallback = WebViewContainer.fileCallback;
            if (fileCallback != null) {
                // parseResult turns the result code and intent into the URI array the WebView
                // expects, which the platform returns as null on cancel.
                fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            }
            // Cleared even when no callback was set, so a stale callback can never be answered
            // twice.
            WebViewContainer.fileCallback = null;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "c");
        super.onConfigurationChanged(configuration);
        Configuration configuration2 = this.lastConfiguration;
        // Stored as a copy so the next diff compares against this state, not a shared object.
        this.lastConfiguration = new Configuration(configuration);
        // With no earlier configuration there is nothing to diff, so the first call only records.
        if (configuration2 != null) {
            int diff = configuration2.diff(configuration);
            // 0x40000200 combines ActivityInfo.CONFIG_FONT_SCALE and CONFIG_UI_MODE; either change
            // reapplies the window style before posting the event.
            if ((0x40000200 & diff) != 0) {
                AppContext.applyWindowStyle();
                WireBuffer wireBuffer = new WireBuffer();
                wireBuffer.writeVarint(4);
                EventChannel.post(Looper.myLooper(), wireBuffer.toByteArray());
            }
            // 4 is ActivityInfo.CONFIG_LOCALE.
            if ((diff & 4) != 0) {
                WireBuffer wireBuffer2 = new WireBuffer();
                wireBuffer2.writeVarint(5);
                EventChannel.post(Looper.myLooper(), wireBuffer2.toByteArray());
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        try {
            // Flag 2 is ApplicationInfo.FLAG_DEBUGGABLE; libraryPath must be set before MyGoNative
            // is first used, because its static initializer reads it only once.
            if ((getApplicationInfo().flags & 2) != 0) {
                // Debuggable builds may load a development copy of the native library.
                File file = new File(getFilesDir(), "mygo-dev/libmygoapp.so");
                if (file.exists()) {
                    EventEncoder.libraryPath = file.getAbsolutePath();
                }
            }
            super.onCreate(bundle);
            Window window = getWindow();
            if (Build.VERSION.SDK_INT >= 35) {
                window.setDecorFitsSystemWindows(false);
            } else if (Build.VERSION.SDK_INT >= 30) {
                window.setDecorFitsSystemWindows(false);
            } else {
                View decorView = window.getDecorView();
                // 1792 sets SYSTEM_UI_FLAG_LAYOUT_STABLE, LAYOUT_HIDE_NAVIGATION and
                // LAYOUT_FULLSCREEN, the pre-API-30 way to lay content out behind the system bars.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 1792);
            }
            Configuration configuration = getResources().getConfiguration();
            this.lastConfiguration = new Configuration(configuration);
            AppContext appContext = AppContext.INSTANCE;
            // Once true, ready stays true; before that it becomes true only when the activity is
            // recreated from a saved Bundle.
            if (!AppContext.ready) {
                AppContext.ready = bundle != null;
            } else {
                AppContext.ready = true;
            }
            AppContext.activity = this;
            // Runs once per process, so the root view and its listeners survive activity
            // recreation instead of being rebuilt.
            if (AppContext.app == null) {
                AppContext.app = getApplicationContext();
                // Views are created against this wrapper rather than the activity, so
                // setBaseContext below can rebind them to each new activity instance.
                AppContext.context = new MutableContextWrapper(this);
                MutableContextWrapper mutableContextWrapper = AppContext.context;
                if (mutableContextWrapper != null) {
                    AppContext.root = new FrameLayout(mutableContextWrapper);
                    ViewCompat.setOnApplyWindowInsetsListener(AppContext.root, new OverlayHost(1));
                    AppContext.root.addOnLayoutChangeListener(new SizeChangeListener());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    throw null;
                }
            }
            MutableContextWrapper mutableContextWrapper2 = AppContext.context;
            if (mutableContextWrapper2 != null) {
                mutableContextWrapper2.setBaseContext(this);
                ViewGroup viewGroup = null;
                // A view can have only one parent, so the root is detached from the previous
                // activity's content before setContentView adds it again.
                ViewParent parent = AppContext.root.getParent();
                if (parent instanceof ViewGroup) {
                    viewGroup = (ViewGroup) parent;
                }
                if (viewGroup != null) {
                    viewGroup.removeView(AppContext.root);
                }
                AppContext.root.setBackgroundColor(AppContext.resolveColorAttr(android.R.attr.colorBackground));
                setContentView(AppContext.root);
                ViewCompat.requestApplyInsets(AppContext.root);
                AppContext.applyWindowStyle();
                View content = findViewById(android.R.id.content);
                // The pre-draw listener gets a deadline 4000 ms past the current uptime.
                long uptimeMillis = SystemClock.uptimeMillis() + 4000;
                content.getViewTreeObserver().addOnPreDrawListener(new PreDrawWaiter(uptimeMillis, content));
                Notifier notifier = new Notifier(0, this);
                // Registered with this activity as lifecycle owner, so the callback is dropped
                // when the activity is destroyed; AppContext keeps it to update its enabled state.
                getOnBackPressedDispatcher().addCallback(this, notifier);
                AppContext.backState = notifier;
                AppContext.updateBackState();
                Intent intent = getIntent();
                // Environment setup, the time-zone receiver and resource extraction happen once
                // per process, not once per activity.
                if (!AppContext.started) {
                    AppContext.started = true;
                    String filesPath = getFilesDir().getAbsolutePath();
                    String cachePath = getCacheDir().getAbsolutePath();
                    Context applicationContext = AppContext.app;
                    // Registered on the application context so the receiver is not tied to one
                    // activity instance.
                    applicationContext.registerReceiver(new TimeZoneReceiver(), new IntentFilter("android.intent.action.TIMEZONE_CHANGED"));
                    // HOME, XDG and TMPDIR point into the app's private files and cache
                    // directories.
                    Os.setenv("HOME", filesPath, true);
                    Os.setenv("XDG_CONFIG_HOME", filesPath, true);
                    Os.setenv("XDG_CACHE_HOME", cachePath, true);
                    Os.setenv("TMPDIR", cachePath, true);
                    if ((getApplicationInfo().flags & 2) != 0) {
                        String stringExtra;
                        // Debuggable builds accept extra KEY=VALUE lines as environment variables.
                        if (intent != null && (stringExtra = intent.getStringExtra("mygo.env")) != null) {
                            // Each line is split at its first '=', so "A=b=c" sets A to "b=c";
                            // lines with no '=' or an empty key (separator 0) are skipped.
                            for (String line : (List<String>) StringsKt.split(stringExtra, new char[]{'\n'}, false, 0)) {
                                int separator = line.indexOf('=');
                                if (separator > 0) {
                                    String key = line.substring(0, separator);
                                    Intrinsics.checkNotNullExpressionValue(key, "substring(...)");
                                    String value = line.substring(separator + 1);
                                    Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                                    Os.setenv(key, value, true);
                                }
                            }
                        }
                    }
                    // Resource extraction runs on its own thread so onCreate is not blocked by
                    // file copying.
                    new Thread(new ResourceExtractor(getApplicationContext(), 0)).start();
                }
                // Handles the launch intent on every creation; handleIntent removes the
                // notification extra so a recreated activity does not repost it.
                handleIntent(getIntent());
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        } catch (Throwable thrown) {
            // Routes any throwable, checked or not, out of onCreate unchanged.
            throw rethrow(thrown);
        }
    }

    @Override
    public final void onDestroy() {
        // Cleared only if this instance is still the registered one, so a newer activity that
        // already set itself is left in place.
        if (AppContext.activity == this) {
            AppContext.activity = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        WireBuffer wireBuffer = new WireBuffer();
        // Posts the same tag as onTrimMemory's memory-pressure event.
        wireBuffer.writeVarint(8);
        EventChannel.post(Looper.myLooper(), wireBuffer.toByteArray());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent instead of the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        // The paused event is posted before super.onPause runs.
        WireBuffer wireBuffer = new WireBuffer();
        wireBuffer.writeVarint(2);
        wireBuffer.writeBool(false);
        EventChannel.post(Looper.myLooper(), wireBuffer.toByteArray());
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(results, "results");
        super.onRequestPermissionsResult(requestCode, permissions, results);
        AppContext appContext = AppContext.INSTANCE;
        // Generic permission callbacks get true only when the results array is non-empty and every
        // entry is PERMISSION_GRANTED (0).
        Function1 permissionCallback = (Function1) ViewFactory.listeners.remove(Integer.valueOf(requestCode));
        int index = 0;
        if (permissionCallback != null) {
            // An empty results array means the request was interrupted, which is reported as
            // denied.
            int length = results.length;
            if (length == 0) {
                permissionCallback.invoke(false);
                return;
            }
            while (index < length) {
                if (results[index] != 0) {
                    permissionCallback.invoke(false);
                    return;
                }
                index++;
            }
            permissionCallback.invoke(true);
            return;
        }
        ArrayList pending;
        // Notification permission request
        if (requestCode == 28026) {
            boolean allowed = true;
            // Only the first result is checked, since this request code asks for a single
            // permission.
            if (results.length == 0 || results[0] != 0) {
                allowed = false;
            }
            pending = AppContext.pendingPermissions;
            // The queue is swapped for a new list before iterating, so records queued while
            // handling these go to the next request.
            AppContext.pendingPermissions = new ArrayList();
            Iterator it2 = pending.iterator();
            Intrinsics.checkNotNullExpressionValue(it2, "iterator(...)");
            while (it2.hasNext()) {
                Object next = it2.next();
                Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                NamedRecord namedRecord = (NamedRecord) next;
                if (allowed) {
                    appContext.showNotification(namedRecord);
                } else {
                    // Each denied record gets an error event with its own callId, so no caller is
                    // left waiting.
                    EventChannel.post(Looper.myLooper(), EventEncoder.encodeError(namedRecord.callId, "mygo: notifications are not allowed"));
                }
            }
        // WebView permission request
        } else if (requestCode == 28028) {
            PermissionRequest permissionRequest = WebViewContainer.pendingPermission;
            if (permissionRequest != null) {
                // Cleared before answering so the request is granted or denied exactly once. A
                // grant covers the resources that the Go side was asked about.
                WebViewContainer.pendingPermission = null;
                if (!(results.length == 0)) {
                    int length2 = results.length;
                    while (index < length2) {
                        if (results[index] != 0) {
                            permissionRequest.deny();
                            return;
                        }
                        index++;
                    }
                    permissionRequest.grant(WebViewContainer.askedResources(permissionRequest));
                    return;
                }
                permissionRequest.deny();
                return;
            }
        }
    }

    @Override
    public final void onResume() {
        // The direct visibility event goes to the native side first, then the resumed event is
        // queued.
        super.onResume();
        WireBuffer wireBuffer = new WireBuffer();
        wireBuffer.writeVarint(3);
        wireBuffer.writeBool(false);
        byte[] byteArray = wireBuffer.toByteArray();
        // MyGoNative.event is called directly, passing whether the caller is on the main looper,
        // instead of going through EventChannel.
        MyGoNative.event(byteArray, Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
        WireBuffer wireBuffer2 = new WireBuffer();
        wireBuffer2.writeVarint(2);
        wireBuffer2.writeBool(true);
        EventChannel.post(Looper.myLooper(), wireBuffer2.toByteArray());
    }

    @Override
    public final void onStop() {
        WireBuffer wireBuffer = new WireBuffer();
        wireBuffer.writeVarint(3);
        wireBuffer.writeBool(true);
        byte[] byteArray = wireBuffer.toByteArray();
        // Sent before super.onStop, while the activity is still in its started state.
        MyGoNative.event(byteArray, Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
        super.onStop();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 10 and 15 are TRIM_MEMORY_RUNNING_LOW and RUNNING_CRITICAL; 60 and above cover
        // TRIM_MEMORY_MODERATE and COMPLETE.
        if (level == 10 || level == 15 || level >= 60) {
            WireBuffer wireBuffer = new WireBuffer();
            wireBuffer.writeVarint(8);
            EventChannel.post(Looper.myLooper(), wireBuffer.toByteArray());
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so no throws clause is needed; the
        // RuntimeException return type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
