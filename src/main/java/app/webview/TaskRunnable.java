/*
 * Runs one of several small jobs chosen by kind, with target and argument cast to whatever that
 * kind expects. Kind 0 copies picked content URIs into the cache and posts an encoded result
 * through EventChannel. Kind 1 removes a tab's view from a page stack. Kinds other than 0, 1 and 2
 * deliver a typeface to a font callback.
 */
package app.webview;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;

import events.EventChannel;
import kotlin.collections.CollectionsKt;
import androidx.core.content.res.ResourcesCompat;
import encoding.EventEncoder;

import java.io.File;
import java.util.ArrayList;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public TaskRunnable(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object argument = this.argument;
        Object target = this.target;
        switch (kind) {
            case 0: {
                ArrayList list = (ArrayList) target;
                Long l = (Long) argument;
                try {
                    Context ctx = AppContext.app;
                    // A fresh nanoTime-named folder under cache/picked keeps each batch of copies
                    // apart from earlier ones.
                    File cache = new File(ctx.getCacheDir(),"picked/" + System.nanoTime());
                    cache.mkdirs();
                    ArrayList list1 = new ArrayList<>(list.size());
                    for (Object uri : list) {
                        Uri uri1 = (Uri) uri;
                        list1.add(AppContext.copyContentToFile(uri1, cache).getAbsolutePath());
                    }
                    // Success carries the request id, the copied files' absolute paths in URI
                    // order, and an empty error string.
                    byte[] rsp = EventEncoder.encodeResult(l, list1, "");
                    EventChannel.post(Looper.myLooper(), rsp);
                } catch (Exception e) {
                    // Any failure, even after some copies succeeded, reports no paths and the
                    // exception text; files already copied stay in the cache folder.
                    byte[] rsp = EventEncoder.encodeResult(l, CollectionsKt.emptyList(), e.toString());
                    Looper loop = Looper.myLooper();
                    EventChannel.post(loop, rsp);
                }
                return;
            }
            case 1: {
                PageStack container = (PageStack) target;
                // Target is the page stack and argument the tab whose container view is detached.
                container.removeView(((TabPage) argument).container);
                return;
            }
            case 2: {
                // androidx.activity's OnBackPressedDispatcher registers its back invoker itself.
                /*
                androidx.activity.k_2 dispatcher = (androidx.activity.k_2) target;
                androidx.activity.t_2 onBackPressedCallback = (androidx.activity.t_2) argument;
                int i = androidx.activity.k_2.w;
                dispatcher.f.a(new androidx.activity.f_2(onBackPressedCallback, dispatcher));
                */
                return;
            }
            default:
                ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) argument);
        }
    }
}
