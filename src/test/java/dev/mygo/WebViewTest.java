/*
 * Tests the page windows that wrap an Android WebView: calls from the native side drive
 * navigation, scripts, settings and capture, and the WebView and WebChrome client callbacks send
 * events back. Each test opens window 1 through AppProcess, shows it, and then either calls in
 * with an opcode and the window ID or invokes the installed clients through Robolectric's shadow.
 * NativeApp records outgoing events by kind and can queue a reply for a kind; tests call reset
 * before a step so that index 0 is the event that step caused. AppContext holds the open windows
 * and the current activity, shared by every call in a test.
 */
package dev.mygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webview.AppContext;
import app.webview.JsBridge;
import app.webview.WebViewContainer;
import app.webview.WireBuffer;
import dev.mygo.stub.NativeApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * The open call must return an empty error string; the window is then shown and looked up, so
     * the test gets the same container the calls act on.
     */
    private static WebViewContainer open(long id, List<String> origins) throws Exception {
        assertEquals("", AppProcess.open(id, false, 0, "", "", origins));
        AppProcess.show(id);
        return AppContext.findPageWindow(id);
    }

    /**
     * Builds a request that always reports POST, a user gesture and no redirect; only the URL,
     * main-frame flag and headers vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "POST"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * The clients are the ones the container installed on its WebView, reached through the shadow.
     */
    private static WebViewClient client(WebViewContainer page) {
        return shadowOf(page.getWebView()).getWebViewClient();
    }

    private static WebChromeClient chrome(WebViewContainer page) {
        return shadowOf(page.getWebView()).getWebChromeClient();
    }

    @Test
    public void navigationAndScripts() throws Exception {
        AppProcess.launch();
        WebViewContainer page = open(1, List.of());
        WebView web = page.getWebView();
        // Every page call starts with the window ID; here 0x1A loads the URL directly.
        AppProcess.call(0x1A, m -> { m.writeSint64(1); m.writeString("https://example.org/"); });
        assertEquals("https://example.org/", shadowOf(web).getLastLoadedUrl());
        AppProcess.call(0x1B, m -> { m.writeSint64(1); m.writeString("<p>hi</p>"); m.writeString(""); });
        // An empty base URL is passed on as null.
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>hi</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // A true flag with the reload clears the cache once, without disk files.
        AppProcess.call(0x1C, m -> { m.writeSint64(1); m.writeBool(true); });
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertFalse(shadowOf(web).didClearCacheIncludeDiskFiles());
        // Two history entries let both back and forward navigation happen; of the three calls,
        // exactly one goes back and one forward.
        shadowOf(web).pushEntryToHistory("https://example.org/a");
        shadowOf(web).pushEntryToHistory("https://example.org/b");
        AppProcess.call(0x1D, m -> m.writeSint64(1));
        AppProcess.call(0x1E, m -> m.writeSint64(1));
        AppProcess.call(0x1F, m -> m.writeSint64(1));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        AppProcess.call(0x20, m -> { m.writeSint64(1); m.writeString("document.title"); });
        assertEquals("document.title", shadowOf(web).getLastEvaluatedJavascript());

        AppProcess.call(0x22, m -> { m.writeSint64(1); m.writeDouble(1.25); });
        // The zoom factor is scaled to a percentage: 1.25 becomes text zoom 125.
        assertEquals(125, web.getSettings().getTextZoom());
        // The WebView's own agent is kept so the check below can show that an empty string
        // restores it.
        String own = web.getSettings().getUserAgentString();
        AppProcess.call(0x23, m -> { m.writeSint64(1); m.writeString("MyAgent/2"); });
        assertEquals("MyAgent/2", AppProcess.call(0x26, m -> m.writeSint64(1)).readString());
        AppProcess.call(0x23, m -> { m.writeSint64(1); m.writeString(""); });
        assertEquals(own, AppProcess.call(0x26, m -> m.writeSint64(1)).readString());
        // No document-start scripts under Robolectric: nothing is added and nothing throws.
        AppProcess.call(0x24, m -> { m.writeSint64(1); m.writeStringList(List.of("a()", "b()")); m.writeStringList(List.of("e", "a")); });
        assertTrue(page.getScriptHandles().isEmpty());

        // Closing the window destroys the WebView.
        AppProcess.call(0x0C, m -> m.writeSint64(1));
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Closing also removes the mygoAndroid bridge, so no page can call into a destroyed
        // window.
        assertNull(shadowOf(web).getJavascriptInterface("mygoAndroid"));
    }

    @Test
    public void asyncScriptsAnswerThroughTheBridge() throws Exception {
        AppProcess.launch();
        WebViewContainer page = open(1, List.of());
        // The script is wrapped with its request ID and embedded as a JSON string literal, so the
        // bridge can return the result under ID 77.
        AppProcess.call(0x21, m -> { m.writeSint64(1); m.writeSint64(77); m.writeString("return 6*7"); });
        String wrapped = shadowOf(page.getWebView()).getLastEvaluatedJavascript();
        assertTrue(wrapped.contains("var r=77;") && wrapped.contains("\"return 6*7\""));

        NativeApp.reset();
        JsBridge bridge = (JsBridge) shadowOf(page.getWebView()).getJavascriptInterface("mygoAndroid");
        // The bridge's answer becomes a kind-38 event holding the ID, the value and an error that
        // is empty here.
        bridge.asyncResult(77, "42", "");
        WireBuffer result = AppProcess.fields(NativeApp.events(38).get(0));
        assertEquals(77, result.readSint64());
        assertEquals("42", result.readString());
        assertEquals("", result.readString());

        // Window 5 was never opened, so the call answers at once on kind 38 with an empty value
        // and a closed-window error.
        AppProcess.call(0x21, m -> { m.writeSint64(5); m.writeSint64(78); m.writeString("x"); });
        WireBuffer closed = AppProcess.fields(NativeApp.events(38).get(1));
        assertEquals(78, closed.readSint64());
        closed.readString();
        assertEquals("mygo: the window is closed", closed.readString());

        // Page messages are posted as kind 24, tagged with the window ID.
        bridge.postMessage("hello");
        WireBuffer message = AppProcess.fields(NativeApp.events(24).get(0));
        assertEquals(1, message.readSint64());
        assertEquals("hello", message.readString());
    }

    @Test
    public void pageEvents() throws Exception {
        AppProcess.launch();
        WebViewContainer page = open(1, List.of());
        WebView web = page.getWebView();
        NativeApp.reset();
        client(page).onPageStarted(web, "https://example.org/", null);
        // A page start emits kinds 28, 29 and 27 in that order.
        assertEquals(List.of(28, 29, 27), NativeApp.kinds());
        client(page).onPageFinished(web, "https://example.org/");
        // After the page finishes, the fifth recorded kind is 30.
        assertEquals(30, (int) NativeApp.kinds().get(4));
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Errors on subresources such as images are not reported; only main-frame failures raise
        // kind 31.
        client(page).onReceivedError(web, request("https://x.org/a.png", false, Map.of()), error);
        assertTrue(NativeApp.events(31).isEmpty());
        client(page).onReceivedError(web, request("https://x.org/", true, Map.of()), error);
        // The failure event carries the window ID, the failing URL and the WebView error code.
        WireBuffer failed = AppProcess.fields(NativeApp.events(31).get(0));
        failed.readSint64();
        assertEquals("https://x.org/", failed.readString());
        assertEquals(-2, failed.readSint64());
        // Returning true marks the renderer loss as handled; didCrash being true makes the reason
        // "crashed".
        assertTrue(client(page).onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        WireBuffer gone = AppProcess.fields(NativeApp.events(34).get(0));
        gone.readSint64();
        assertEquals("crashed", gone.readString());

        // A main-frame web navigation asks the native side; its reply decides.
        assertFalse(client(page).shouldOverrideUrlLoading(web, request("https://example.org/next", true, Map.of())));
        // A queued reply byte of 0 makes the native side refuse, so the WebView is told to stop
        // the load; both navigations asked, giving two kind-25 events.
        NativeApp.queueReply(25, new byte[] {0});
        assertTrue(client(page).shouldOverrideUrlLoading(web, request("https://example.org/mine", true, Map.of())));
        assertEquals(2, NativeApp.events(25).size());
        // Other schemes leave the app.
        assertTrue(client(page).shouldOverrideUrlLoading(web, request("mailto:a@b.c", true, Map.of())));
        // The non-web URL is handed to the system as an intent carrying it as data.
        assertEquals("mailto:a@b.c", shadowOf(AppContext.activity).getNextStartedActivity().getDataString());

        // The page closing itself is reported as one kind-32 event.
        chrome(page).onCloseWindow(web);
        assertEquals(1, NativeApp.events(32).size());
    }

    @Test
    public void appOriginRequestsAreServedByTheNativeSide() throws Exception {
        AppProcess.launch();
        WebViewContainer page = open(1, List.of("app"));
        JsBridge bridge = (JsBridge) shadowOf(page.getWebView()).getJavascriptInterface("mygoAndroid");
        // The body is parked on the bridge under key b1, and the X-MyGo-Body header names it; that
        // header is removed before forwarding, as the header list below shows.
        bridge.putBody("b1", android.util.Base64.encodeToString(new byte[] {7, 8}, android.util.Base64.NO_WRAP));
        AtomicReference<WebResourceResponse> response = new AtomicReference<>();
        // shouldInterceptRequest blocks until the native side answers, so it runs on its own
        // thread while the test plays the native side.
        Thread webThread = new Thread(() -> response.set(client(page).shouldInterceptRequest(page.getWebView(),
                request("https://api.app.localhost/v1?q=1", true, Map.of("Accept", "*/*", "X-MyGo-Body", "b1")))));
        NativeApp.reset();
        webThread.start();
        // Polls for up to about three seconds for the kind-36 request event.
        for (int i = 0; i < 300 && NativeApp.events(36).isEmpty(); i++) Thread.sleep(10);
        // The event holds the window ID, a request ID, method, URL, headers as a flat name/value
        // list, the body bytes and a final flag that reads true.
        WireBuffer asked = AppProcess.fields(NativeApp.events(36).get(0));
        assertEquals(1, asked.readSint64());
        long requestId = asked.readSint64();
        assertEquals("POST", asked.readString());
        assertEquals("https://api.app.localhost/v1?q=1", asked.readString());
        assertEquals(List.of("Accept", "*/*"), asked.readStringList());
        assertArrayEquals(new byte[] {7, 8}, asked.readBytes());
        assertTrue(asked.readBool());

        // 0x27 answers with status and flat headers: Content-Type splits into MIME type and
        // charset, repeated X-A values join as "1, 2", and the reason phrase becomes "Status 201".
        AppProcess.call(0x27, m -> { m.writeSint64(requestId); m.writeSint64(201); m.writeStringList(List.of("Content-Type", "text/plain; charset=UTF-8", "X-A", "1", "X-A", "2")); });
        webThread.join(5000);
        WebResourceResponse served = response.get();
        assertEquals("text/plain", served.getMimeType());
        assertEquals("UTF-8", served.getEncoding());
        assertEquals(201, served.getStatusCode());
        assertEquals("Status 201", served.getReasonPhrase());
        assertEquals("1, 2", served.getResponseHeaders().get("X-A"));
        // Body chunks come in with 0x28 and 0x29 ends the stream, so reading to the end yields
        // "hel" plus "lo".
        AppProcess.call(0x28, m -> { m.writeSint64(requestId); m.writeBytes("hel".getBytes(StandardCharsets.UTF_8)); });
        AppProcess.call(0x28, m -> { m.writeSint64(requestId); m.writeBytes("lo".getBytes(StandardCharsets.UTF_8)); });
        AppProcess.call(0x29, m -> m.writeSint64(requestId));
        InputStream body = served.getData();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        body.transferTo(read);
        assertEquals("hello", read.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void otherRequestsAreNotIntercepted() throws Exception {
        AppProcess.launch();
        WebViewContainer page = open(1, List.of("app"));
        // None match: a foreign host, plain http, a host that merely ends in "app.localhost", and
        // a different localhost name.
        for (String url : new String[] {"https://example.org/", "http://app.localhost/", "https://xapp.localhost/", "https://other.localhost/"}) {
            assertNull(url, client(page).shouldInterceptRequest(page.getWebView(), request(url, true, Map.of())));
        }
        assertTrue(NativeApp.events(36).isEmpty());
    }

    @Test
    public void theFileChooserIsAnsweredByTheActivityResult() throws Exception {
        MyGoActivity activity = AppProcess.launch().get();
        WebViewContainer page = open(1, List.of());
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Accepting the chooser starts an activity for result; MODE_OPEN_MULTIPLE adds
        // EXTRA_ALLOW_MULTIPLE to the intent.
        assertTrue(chrome(page).onShowFileChooser(page.getWebView(), callback, params));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The WebView provider parses the result; Robolectric has none, so the test gives one that
        // hands on the picked URI.
        Object statics = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {android.webkit.WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> new Uri[] {((Intent) args[1]).getData()});
        // Every provider method returns the Statics proxy, whose result parser returns the data
        // URI of the result intent.
        Object provider = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {android.webkit.WebViewFactoryProvider.class}, (proxy, method, args) -> statics);
        java.lang.reflect.Field instance = android.webkit.WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, provider);
        try {
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        } finally {
            // The provider field is reset in finally so later tests don't see this proxy.
            instance.set(null, null);
        }
        assertArrayEquals(new Uri[] {Uri.parse("content://x/1")}, picked.get());
        // The file callback is cleared once it has been answered, so one answer cannot reach a
        // later chooser.
        assertNull(WebViewContainer.fileCallback);
    }

    @Test
    public void permissionsAskTheNativeSideThenTheSystem() throws Exception {
        MyGoActivity activity = AppProcess.launch().get();
        WebViewContainer page = open(1, List.of());
        List<String> answers = new ArrayList<>();
        // The request asks for video capture and MIDI sysex, but only video capture maps to a
        // question for the native side.
        PermissionRequest camera = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://meet.example"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_MIDI_SYSEX}; }
            public void grant(String[] resources) { answers.add("grant " + String.join(",", resources)); }
            public void deny() { answers.add("deny"); }
        };
        // No reply from the native side denies.
        chrome(page).onPermissionRequest(camera);
        WireBuffer asked = AppProcess.fields(NativeApp.events(33).get(0));
        assertEquals(1, asked.readSint64());
        // The native side sees the window ID, the resources as "camera", and the origin.
        assertEquals(List.of("camera"), asked.readStringList());
        assertEquals("https://meet.example", asked.readString());
        // Allowed by the native side, then by the system.
        NativeApp.queueReply(33, new byte[] {1});
        chrome(page).onPermissionRequest(camera);
        // Native approval without the OS camera permission makes the activity ask the system
        // first.
        assertEquals(28028, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(28028, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        // Only what the native side was asked about is granted, with the OS permission held too.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NativeApp.queueReply(33, new byte[] {1});
        chrome(page).onPermissionRequest(camera);
        String granted = "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        // The first request is denied with no reply; the next two grant only video capture, once
        // after the system result and once with the permission already held.
        assertEquals(List.of("deny", granted, granted), answers);
    }

    @Test
    public void geolocationAsksTheNativeSideThenTheSystem() throws Exception {
        MyGoActivity activity = AppProcess.launch().get();
        WebViewContainer page = open(1, List.of());
        List<String> geo = new ArrayList<>();
        GeolocationPermissions.Callback where = (origin, allow, retain) -> geo.add(origin + " " + allow + " " + retain);
        NativeApp.queueReply(33, new byte[] {1});
        chrome(page).onGeolocationPermissionsShowPrompt("https://maps.example", where);
        // The test checks only a lower bound on this request code.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertTrue(code >= 28672);
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0, 0});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NativeApp.queueReply(33, new byte[] {1});
        chrome(page).onGeolocationPermissionsShowPrompt("https://maps.example", where);
        // Both prompts end in the same callback: the origin, allowed, and not retained.
        assertEquals(List.of("https://maps.example true false", "https://maps.example true false"), geo);
    }

    @Test
    public void newWindowsReportTheirNavigation() throws Exception {
        MyGoActivity activity = AppProcess.launch().get();
        WebViewContainer page = open(1, List.of());
        // The transport receives the child WebView that onCreateWindow makes.
        WebView.WebViewTransport transport = page.getWebView().new WebViewTransport();
        Message message = Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()), 1, transport);
        // onCreateWindow returns true and sends the message, filling the transport.
        assertTrue(chrome(page).onCreateWindow(page.getWebView(), false, true, message));
        WebView child = transport.getWebView();
        NativeApp.reset();
        // The child's first navigation is taken over: it becomes a kind-26 event with the opener's
        // ID, the URL and a true flag, opens outside the app, and the child is destroyed.
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, request("https://elsewhere.org/", true, Map.of())));
        WireBuffer opened = AppProcess.fields(NativeApp.events(26).get(0));
        assertEquals(1, opened.readSint64());
        assertEquals("https://elsewhere.org/", opened.readString());
        assertTrue(opened.readBool());
        assertEquals("https://elsewhere.org/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(child).wasDestroyCalled());
    }

    @Test
    public void captureReportsAClosedOrEmptyWindow() throws Exception {
        AppProcess.launch();
        WebViewContainer page = open(1, List.of());
        // Window 5 is not open, so capture 60 answers on kind 35 with no image bytes and a
        // closed-window error.
        AppProcess.call(0x25, m -> { m.writeSint64(5); m.writeSint64(60); });
        WireBuffer closed = AppProcess.fields(NativeApp.events(35).get(0));
        assertEquals(60, closed.readSint64());
        assertEquals(0, closed.readBytes().length);
        assertEquals("mygo: the window is closed", closed.readString());

        // Robolectric's WebView keeps no size, so it shows nothing.
        AppProcess.call(0x25, m -> { m.writeSint64(1); m.writeSint64(61); });
        // The open window captures nothing here, so the reply carries no bytes and the empty-page
        // error.
        WireBuffer empty = AppProcess.fields(NativeApp.events(35).get(1));
        assertEquals(61, empty.readSint64());
        assertEquals(0, empty.readBytes().length);
        assertEquals("mygo: the page shows nothing", empty.readString());
    }
}
