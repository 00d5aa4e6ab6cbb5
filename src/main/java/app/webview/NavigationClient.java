package app.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dev.mygo.MyGoNative;

import java.util.Objects;

/**
 * WebViewClient that reports every navigation to the native side (event kind 26). When the native side does not
 * handle it and leaving the app is allowed, the URL is opened with an ACTION_VIEW intent; the WebView is destroyed
 * either way.
 */
public final class NavigationClient extends WebViewClient {

    public final WebViewContainer host;
    public final boolean openExternal;

    public NavigationClient(WebViewContainer webView, boolean allowLeavingApp) {
        super();
        this.host = webView;
        this.openExternal = allowLeavingApp;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        String url = r.getUrl().toString();
        ViewSizeTracker tracker = host;
        long handle = tracker.handle;
        WireBuffer writer = new WireBuffer();
        writer.writeVarint(26L);
        writer.writeSint64(handle);
        writer.writeString(url);
        writer.writeBool(openExternal);
        byte[] eventData = writer.toByteArray();
        // The second argument tells the native side whether this runs on the main thread.
        eventData = MyGoNative.event(eventData, Objects.equals(Looper.myLooper(), Looper.getMainLooper()));
        // A null reply is treated as no veto.
        WireBuffer result = eventData != null ? new WireBuffer(eventData) : null;
        boolean veto = result != null && result.readBool();
        // The URL is opened externally only when the native side did not veto and leaving the app
        // is allowed.
        if (!veto && openExternal) {
            try {
                Context activity = AppContext.activity;
                // Falls back to the tracker's context when no activity is set.
                if (activity == null) activity = tracker.context;
                activity.startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl()));
            } catch (Exception ignored) {
            }
        }
        // Returning true stops the WebView from loading the URL itself. The WebView is destroyed
        // on every navigation attempt.
        v.destroy();
        return true;
    }
}
