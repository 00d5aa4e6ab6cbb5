package app.webview;

import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import encoding.EventEncoder;
import events.EventChannel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * JavaScript interface exposed to the page: forwards messages and async results to the native side and caches
 * base64-encoded bodies posted by the page.
 */
public final class JsBridge {

    public final WebViewContainer host;

    public JsBridge(WebViewContainer webView) {
        super();
        this.host = webView;
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        // Event kind 24: the container's handle and the message text.
        long handle = host.handle;
        WireBuffer writer = new WireBuffer();
        // Layout: kind 24, then the handle, then the message.
        writer.writeVarint(24L);
        writer.writeSint64(handle);
        writer.writeString(message);
        byte[] eventData = writer.toByteArray();
        EventChannel.post(Looper.myLooper(), eventData);
    }

    @JavascriptInterface
    public final void putBody(String id, String bytes) {
        // The cache is emptied once it holds more than 64 bodies.
        AtomicLong ignored = NativeBodies.nextId;
        ConcurrentHashMap responseResultCache = NativeBodies.responses;
        // A body still unread when the clear runs is lost. A repeated id replaces the earlier
        // body.
        if (responseResultCache.size() > 64) responseResultCache.clear();
        // The page must send base64 without line breaks; Base64.decode throws
        // IllegalArgumentException on malformed input.
        responseResultCache.put(id, Base64.decode(bytes, Base64.NO_WRAP));
    }

    @JavascriptInterface
    public final void asyncResult(long requestId, String encodedSwiftRequest, String sendKind) {
        // Passed on as encoded by EventEncoder, with no further handling here.
        byte[] asyncRequestData = EventEncoder.encodeAsyncResult(requestId, encodedSwiftRequest, sendKind);
        EventChannel.post(Looper.myLooper(), asyncRequestData);
    }
}
