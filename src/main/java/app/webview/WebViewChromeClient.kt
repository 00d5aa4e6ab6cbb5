package app.webview

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import encoding.EventEncoder
import dev.mygo.MyGoNative
import events.EventChannel

/**
 * Handles WebChromeClient callbacks for a [WebViewContainer].
 */
class WebViewChromeClient(
    val host: WebViewContainer
) : WebChromeClient() {
    /** Log native JS console output to Android logcat. */
    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
        // Only ERROR and WARNING keep their own level; every other console level is logged at
        // INFO.
        val level = when (m.messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
            ConsoleMessage.MessageLevel.WARNING -> Log.WARN
            else -> Log.INFO
        }
        Log.println(level, "mygo", "console: ${m.message()} (${m.sourceId()}:${m.lineNumber()})")
        // Returning true marks the message as handled, so WebView does not log it again itself.
        return true
    }

    /**
     * Open the file picker when the web content uses
     * `<input type="file">`.
     */
    override fun onShowFileChooser(
        view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
    ): Boolean {
        val activity = AppContext.activity ?: return false
        // Only one chooser callback is held at a time. A still-pending one is completed with null,
        // which cancels it before it is replaced.
        WebViewContainer.fileCallback?.onReceiveValue(null)
        WebViewContainer.fileCallback = callback
        try {
            val intent = params.createIntent().putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
            )
            // The picked files arrive through the Activity's result for this request code, which
            // must finish fileCallback.
            activity.startActivityForResult(intent, 28027)
            return true
        } catch (e: Exception) {
            // Returning false tells WebView no chooser was shown, so the stored callback is
            // dropped rather than answered later.
            WebViewContainer.fileCallback = null
            return false
        }
    }

    /**
     * Request location permission from the Go side, then request the missing
     * OS location permissions from the Activity.
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String, callback: GeolocationPermissions.Callback
    ) {
        // The Go side decides first. The flag tells it whether this call is on the main thread.
        val buf = MyGoNative.event(
            EventEncoder.permissionEvent(
                host.handle, EventEncoder.listOf("geolocation"), origin
            ), Looper.myLooper() == Looper.getMainLooper()
        )
        val r = buf?.let { WireBuffer(it) }
        // A missing reply or a false first field denies the request, with retain=false so the
        // origin is not remembered.
        if (r == null || !r.readBool()) {
            callback.invoke(origin, false, false)
            return
        }

        val androidPerms = listOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val wrappedCallback = GeolocationCallback(origin, callback)

        val activity = AppContext.activity
        if (activity == null) {
            wrappedCallback.invoke(false)
            return
        }
        // Every requested OS permission is already granted -> nothing to ask for.
        val missing = androidPerms.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            wrappedCallback.invoke(true)
            return
        }

        // Each request takes a fresh code so the Activity's result can find its own callback in
        // PermissionRequests.callbacks.
        val requestId = ViewFactory.defaultFlags++
        ViewFactory.listeners[requestId] = wrappedCallback
        activity.requestPermissions(missing.toTypedArray(), requestId)
    }

    /**
     * Request camera / microphone permission from the Go side, then request
     * OS permission from the Android Activity. After Android's permission result
     * comes back, the WebView grants the requested resources that the Go side was asked about.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        // Only video and audio capture are mapped. Other resources contribute no kind, so
        // requestedKinds may be shorter than request.resources.
        val requestedKinds = request.resources.mapNotNull {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "camera"
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "microphone"
                else -> null
            }
        }
        val buf = MyGoNative.event(
            EventEncoder.permissionEvent(host.handle, requestedKinds, request.origin.toString()),
            Looper.myLooper() == Looper.getMainLooper()
        )
        val r = buf?.let { WireBuffer(it) }
        if (r == null || !r.readBool()) {
            request.deny()
            return
        }
        // Match the permissions to resources.
        val androidPerms = ArrayList<String>(requestedKinds.size)
        // requestedKinds holds only "camera" or "microphone", so anything other than camera maps
        // to RECORD_AUDIO.
        for (i in requestedKinds.indices) {
            androidPerms.add(
                if (requestedKinds[i] == "camera") android.Manifest.permission.CAMERA
                else android.Manifest.permission.RECORD_AUDIO
            )
        }
        val missing = androidPerms.filter {
            host.context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        val activity = AppContext.activity
        if (missing.isNotEmpty() && activity != null) {
            // Request the permission
            WebViewContainer.pendingPermission = request
            // The request waits in pendingPermission until the Activity's result for code 28028
            // grants or denies it.
            activity.requestPermissions(
                missing.toTypedArray(), 28028
            )
            return
        }
        // Reached when nothing is missing, or when permissions are missing and no Activity exists
        // to ask for them.
        if (missing.isEmpty()) request.grant(WebViewContainer.askedResources(request)) else request.deny()
    }

    /** Open child windows created through window.open() / target="_blank". */
    override fun onCreateWindow(
        view: WebView, isDialog: Boolean, isUserGesture: Boolean, msg: Message
    ): Boolean {
        // The child gets a NavigationClient but no chrome client. It is handed back through the
        // transport, and sendToTarget completes the window creation.
        val childWebView = WebView(view.context)
        childWebView.setWebViewClient(NavigationClient(host, isUserGesture))
        (msg.obj as WebView.WebViewTransport).setWebView(childWebView)
        msg.sendToTarget()
        return true
    }

    /** Notify the host when JavaScript calls window.close(). */
    override fun onCloseWindow(window: WebView) {
        val handle = host.handle
        val b = WireBuffer()
        // The message is a varint kind followed by the component handle.
        b.writeVarint(32L)
        b.writeSint64(handle)
        val msg = b.toByteArray()
        EventChannel.post(
            Looper.myLooper(),
            msg
        )
    }

    /** Push page title changes to Go. */
    override fun onReceivedTitle(view: WebView, title: String?) {
        // A title change resends the whole navigation state rather than the title alone.
        WebViewContainer.reportNavigationState(host)
    }
}
