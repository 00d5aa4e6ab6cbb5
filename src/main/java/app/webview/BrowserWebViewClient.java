/*
 * Each WebView callback encodes a wire event that starts with a varint event code and the
 * container's handle as a zigzag integer, then hands it to the native side either directly through
 * the native event call, whose returned bytes can carry a reply, or through EventChannel.post.
 * Navigation-state reports go through WebViewContainer.reportNavigationState. Request interception
 * shares state in NativeBodies: an id counter, a map of PendingRequest entries that the native
 * side completes with status, headers and stream, and a map of stored request bodies.
 * shouldOverrideUrlLoading uses the reply to decide whether the WebView loads a main-frame URL
 * itself.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dev.mygo.MyGoNative;

import events.EventChannel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Forwards WebView lifecycle callbacks to the native side as wire events and
// serves requests for owned `*.localhost` origins through it.
public final class BrowserWebViewClient extends WebViewClient {
  /**
   * Supplies the handle written into every event and, for interception, the set of served origins.
   */
  public final WebViewContainer container;

  public BrowserWebViewClient(WebViewContainer container) {
    this.container = container;
  }

  @Override public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    WebViewContainer.reportNavigationState(container);
  }

  @Override public final void onPageCommitVisible(WebView view, String url) {
    AppContext.visible = true;
  }

  @Override public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
    long hostBits = container.handle;
    WireBuffer primary = new WireBuffer();
    primary.writeVarint(28);
    primary.writeSint64(hostBits);
    primary.writeString(url);
    // The last argument tells the native side whether this call runs on the main looper's thread.
    MyGoNative.event(primary.toByteArray(), Objects.equals(Looper.myLooper(), Looper.getMainLooper()));

    // A second event with the same handle and URL, differing only in its code.
    WireBuffer listenerEvent = new WireBuffer();
    listenerEvent.writeVarint(29);
    listenerEvent.writeSint64(hostBits);
    listenerEvent.writeString(url);
    MyGoNative.event(listenerEvent.toByteArray(), Objects.equals(Looper.myLooper(), Looper.getMainLooper()));

    WebViewContainer.reportNavigationState(container);
  }

  @Override public final void onPageFinished(WebView view, String url) {
    WebViewContainer.reportNavigationState(container);
    long hostBits = container.handle;
    WireBuffer buffer = new WireBuffer();
    buffer.writeVarint(30);
    buffer.writeSint64(hostBits);
    EventChannel.post(Looper.myLooper(), buffer.toByteArray());
  }

  @Override public final void onReceivedError(WebView view, WebResourceRequest r, WebResourceError e) {
    // Only main-frame failures are reported; errors of subresources such as images or scripts are
    // dropped.
    if (!r.isForMainFrame()) return;
    long hostBits = container.handle;
    String url = r.getUrl().toString();
    long code = e.getErrorCode();
    String description = e.getDescription().toString();

    WireBuffer buffer = new WireBuffer();
    buffer.writeVarint(31);
    buffer.writeSint64(hostBits);
    buffer.writeString(url);
    buffer.writeSint64(code);
    buffer.writeString(description);
    EventChannel.post(Looper.myLooper(), buffer.toByteArray());
  }

  @Override public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    long hostBits = container.handle;
    // didCrash distinguishes a renderer crash from the system ending the process.
    String reason = detail.didCrash() ? "crashed" : "killed";

    WireBuffer buffer = new WireBuffer();
    buffer.writeVarint(34);
    buffer.writeSint64(hostBits);
    buffer.writeString(reason);
    EventChannel.post(Looper.myLooper(), buffer.toByteArray());
    // the gone render process is handled here, so the app itself is not killed
    return true;
  }

  // Requests for `https://<origin>.localhost` are handed to the native side,
  // and this thread waits up to 60 seconds for its response.
  @Override public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) {
    Uri url = r.getUrl();
    String host = url.getHost();
    // Only https URLs whose host ends in .localhost go further; everything else, including http,
    // loads normally.
    if (host == null || !Objects.equals(url.getScheme(), "https") || !host.endsWith(".localhost")) return null;
    String inner = host;
    // Strips the 10-character .localhost suffix, so api.app.localhost becomes api.app.
    if (inner.endsWith(".localhost")) inner = inner.substring(0, inner.length() - 10);

    Set<String> origins = container.origins;
    boolean matches = false;
    if (!origins.isEmpty()) {
      Iterator<String> originIter = origins.iterator();
      while (true) {
        if (!originIter.hasNext()) break;
        String origin = originIter.next();
        // An origin matches exactly or as a parent domain: inner api.app matches origin app, but
        // xapp does not match app.
        if (inner.equals(origin) || inner.endsWith("." + origin)) {
          matches = true;
          break;
        }
      }
    }
    if (!matches) return null;

    long prefix = container.handle;
    // Ids come from a shared atomic counter, and the pending entry is registered before the
    // request event is posted so a fast native reply can find it.
    long requestId = NativeBodies.nextId.incrementAndGet();
    PendingRequest pending = new PendingRequest();
    NativeBodies.pendingRequests.put(requestId, pending);

    ArrayList<String> headerList = new ArrayList<>();
    byte[] bodyStored = null;
    Iterator<Map.Entry<String, String>> headerIter = r.getRequestHeaders().entrySet().iterator();
    while (headerIter.hasNext()) {
      Map.Entry<String, String> entry = headerIter.next();
      String k = entry.getKey();
      String v = entry.getValue();
      // This header is not forwarded; its value is a key into the stored bodies, removed so each
      // stored body is used once.
      if (k != null && k.equalsIgnoreCase("X-MyGo-Body")) {
        bodyStored = (byte[]) NativeBodies.responses.remove(v);
      } else {
        headerList.add(k);
        headerList.add(v);
      }
    }
    String method = r.getMethod();
    String fullUrl = r.getUrl().toString();
    // With no stored body an empty array is still written, and hasBody lets the native side tell
    // no body from an empty one.
    byte[] body = bodyStored == null ? new byte[0] : bodyStored;
    boolean hasBody = bodyStored != null;

    WireBuffer serialized = EventChannel.newEvent(36, prefix);
    serialized.writeSint64(requestId);
    serialized.writeString(method);
    serialized.writeString(fullUrl);
    serialized.writeStringList(headerList);
    serialized.writeBytes(body);
    serialized.writeBool(hasBody);
    EventChannel.post(Looper.myLooper(), serialized.toByteArray());

    boolean completed;
    try {
      // Blocks the calling thread until the native side counts down ready, for at most 60 seconds.
      completed = pending.ready.await(60, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // An interruption propagates out of this callback as the original InterruptedException,
      // thrown unchecked.
      throw rethrow(e);
    }
    if (!completed) {
      // On timeout the entry is removed and a cancel event carrying the request id is sent, then
      // an empty 504 is returned.
      NativeBodies.pendingRequests.remove(requestId);
      WireBuffer canceled = new WireBuffer();
      canceled.writeVarint(37);
      canceled.writeSint64(requestId);
      MyGoNative.event(canceled.toByteArray(), Objects.equals(Looper.myLooper(), Looper.getMainLooper()));
      byte[] empty = "".getBytes(StandardCharsets.UTF_8);
      return new WebResourceResponse("text/plain", "utf-8", 504, "Gateway Timeout", Collections.emptyMap(), new ByteArrayInputStream(empty));
    }

    Map<String, String> headers = pending.headers;
    String contentTypeHeader = null;
    // Header names are matched without regard to case; the first Content-Type entry wins, and
    // without one the body is served as application/octet-stream.
    for (Map.Entry<String, String> eq : headers.entrySet()) {
      String key = eq.getKey();
      if (key != null && key.equalsIgnoreCase("Content-Type")) {
        contentTypeHeader = eq.getValue();
        break;
      }
    }
    if (contentTypeHeader == null) {
      contentTypeHeader = "application/octet-stream";
    }

    int semicolonAt = contentTypeHeader.indexOf(';');
    String mimeType = semicolonAt == -1 ? contentTypeHeader : contentTypeHeader.substring(0, semicolonAt);
    mimeType = trimWhitespace(mimeType);

    // Flags 66 are CASE_INSENSITIVE plus UNICODE_CASE; for text/html; Charset=utf-8 the MIME type
    // is text/html and the encoding utf-8, while a header with no charset leaves encoding null.
    Matcher matched = Pattern.compile("charset=([^;]+)", 66).matcher(contentTypeHeader);
    String encoding = null;
    if (matched.find(0)) {
      encoding = trimWhitespace(matched.group(1));
    }

    int status = pending.status;
    // Any 3xx status, such as 302, is served as 200 with the native headers and body.
    if (300 <= status && status < 400) {
      status = 200;
    }
    String reason = status == 200 ? "OK" : status == 204 ? "No Content" : status == 206 ? "Partial Content" : status == 304 ? "Not Modified" : status == 400 ? "Bad Request" : status == 500 ? "Internal Server Error" : status == 403 ? "Forbidden" : status == 404 ? "Not Found" : "Status " + status;
    InputStream streamBody = pending.stream;
    return new WebResourceResponse(mimeType, encoding, status, reason, headers, streamBody);
  }

  @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
    String scheme = r.getUrl().getScheme();
    if (scheme != null) {
      scheme = scheme.toLowerCase(Locale.ROOT);
    }
    // Schemes the WebView handles itself; a null scheme matches none and falls through to the
    // intent below.
    boolean isWeb = Objects.equals(scheme, "http") || Objects.equals(scheme, "https") || Objects.equals(scheme, "about") || Objects.equals(scheme, "data") || Objects.equals(scheme, "blob") || Objects.equals(scheme, "javascript");
    if (isWeb) {
      // Only main-frame navigations are sent to the native side.
      if (r.isForMainFrame()) {
        long hostBits = container.handle;
        String url = r.getUrl().toString();
        boolean hasGesture = r.hasGesture();
        boolean isRedirect = r.isRedirect();

        WireBuffer buffer = new WireBuffer();
        buffer.writeVarint(25);
        buffer.writeSint64(hostBits);
        buffer.writeString(url);
        buffer.writeBool(true); // forMainFrame
        buffer.writeBool(hasGesture);
        buffer.writeBool(isRedirect);
        buffer.writeBool(false);
        // The native reply is read as one boolean; a null reply or true lets the WebView load the
        // URL.
        byte[] decision = MyGoNative.event(buffer.toByteArray(), Objects.equals(Looper.myLooper(), Looper.getMainLooper()));
        WireBuffer response = decision == null ? null : new WireBuffer(decision);
        if (response == null || response.readBool()) return false; // proceed in place
        return true; // the native side handles this navigation
      }
      // Subframe navigations on web schemes always load without consulting the native side.
      return false;
    }
    try {
      // Other schemes, such as mailto or tel, open through an ACTION_VIEW intent, started from the
      // current activity when there is one and from the container's context otherwise.
      Context pageContext = AppContext.activity;
      if (pageContext == null) pageContext = container.context;
      pageContext.startActivity(new Intent("android.intent.action.VIEW", r.getUrl()));
    } catch (Exception e) { // no handler for this scheme
    }
    // True is returned even when no app handled the intent, so the WebView never loads these URLs.
    return true;
  }

  // Trims Unicode whitespace, including space separators, from both ends.
  private static String trimWhitespace(String s) {
    int start = 0;
    int end = s.length();
    while (start < end && isWhitespace(s.charAt(start))) start++;
    while (end > start && isWhitespace(s.charAt(end - 1))) end--;
    return s.substring(start, end);
  }

  private static boolean isWhitespace(char c) {
    // isSpaceChar adds separators such as the no-break space U+00A0, which Character.isWhitespace
    // excludes.
    return Character.isWhitespace(c) || Character.isSpaceChar(c);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so the checked exception passes the
    // compiler; the declared return type lets callers write throw rethrow(e).
    throw (T) thrown;
  }
}
