package app.webview

import android.content.MutableContextWrapper
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import events.EventChannel
import kotlin.math.max

/**
 * Native Android WebView component managed from Go.
 */
class WebViewContainer(
    context: MutableContextWrapper,
    record: SettingsRecord
) : ViewSizeTracker(context, record.id) {
    /**
     * These fields are shared by every container, so only one file chooser and one media
     * permission request can be pending app-wide.
     */
    companion object {
        /** Set by onShowFileChooser while the file picker is open. */
        @JvmField
        var fileCallback: ValueCallback<Array<Uri>>? = null

        /** Set by onPermissionRequest while OS permissions are being requested. */
        @JvmField
        var pendingPermission: PermissionRequest? = null

        /** The requested resources that the Go side is asked about: video and audio capture. */
        @JvmStatic
        fun askedResources(request: PermissionRequest): Array<String> = request.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }.toTypedArray()

        /** Send the current URL, title, loading and back/forward state to Go. */
        @JvmStatic
        fun reportNavigationState(host: WebViewContainer) {
            val handle = host.handle
            val b = WireBuffer()
            b.writeVarint(27L)
            b.writeSint64(handle)
            // A null URL or title is sent as "", so Go always reads the same five fields in this
            // order.
            b.writeString(host.webView.url ?: "")
            b.writeString(host.webView.title ?: "")
            // Any progress below 100 is reported as still loading.
            b.writeBool(host.webView.progress < 100)
            b.writeBool(host.webView.canGoBack())
            b.writeBool(host.webView.canGoForward())
            val msg = b.toByteArray()
            EventChannel.post(
                Looper.myLooper(),
                msg
            )
            // Back navigation availability may have changed, so the app's back state is refreshed
            // after every report.
            AppContext.updateBackState()
        }
    }

    /** Container view holding the WebView. */
    val frame = FrameLayout(context)

    val webView = WebView(context)

    @JvmField val origins: Set<String> = record.origins.toSet()

    /** Document-start script handles registered on the current WebView. */
    var scriptHandles: ArrayList<ScriptHandler> = ArrayList()

    /** The WebView's own user-agent string, used when no custom one is set. */
    var defaultUserAgent = ""

    /** Suffix always appended to the user-agent string. */
    val userAgentSuffix: String = record.userAgentSuffix

    init {
        Handler(Looper.getMainLooper())

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // With autoplay, media may start without a user gesture.
            mediaPlaybackRequiresUserGesture = !record.autoplay
            // Support target="_blank" and window.open()
            setSupportMultipleWindows(true)
            // This is needed together with setSupportMultipleWindows for onCreateWindow to be
            // called.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(record.zoomable)
            builtInZoomControls = record.zoomable
            displayZoomControls = false
        }
        // This must be read before setUserAgent, which falls back to it when the custom value is
        // empty.
        defaultUserAgent = webView.settings.userAgentString
        setUserAgent(record.userAgent)
        // Lets Chrome DevTools inspect WebViews when enabled from the Go side.
        WebView.setWebContentsDebuggingEnabled(record.debuggable)

        // The bridge name must match the one removed in onAttached.
        webView.addJavascriptInterface(JsBridge(this), "mygoAndroid")

        webView.webViewClient = BrowserWebViewClient(this)
        webView.webChromeClient = WebViewChromeClient(this)

        // JavaScript injection from the active runtime.
        injectScripts(record.scripts, record.scriptFlags)

        // Register the generic document-start receiver.
        if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            // This script is not stored in scriptHandles, so a later injectScripts call never
            // removes it.
            val code = NativeBodies.bodyHookScript
            WebViewCompat.addDocumentStartJavaScript(webView, code, setOf("*"))
        }

        // Dark background in night mode, white otherwise.
        state =
            if ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES) 0xFF121212.toInt() else Color.WHITE

        frame.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Handle unmount: stop loading, remove the JS bridge, and release the WebView.
     */
    override fun onAttached() {
        // The steps run in this order so nothing loads and no bridge calls arrive while the
        // WebView is destroyed. It is unusable afterwards.
        webView.stopLoading()
        webView.removeJavascriptInterface("mygoAndroid")
        webView.destroy()
    }

    override fun getTargetView(): View = frame

    override fun onLayoutChanged() {
        val insets = computeInsets()
        val layout = webView.layoutParams as FrameLayout.LayoutParams
        // Insets map as index 0 top, 1 left and 3 right. Bottom is the larger of 2 and 4, e.g.
        // [24,0,48,0,300] gives a bottom margin of 300. Layout params are reassigned only when a
        // margin changed.
        if (layout.leftMargin != insets[1] || layout.topMargin != insets[0] ||
            layout.rightMargin != insets[3] || layout.bottomMargin != max(insets[2], insets[4])
        ) {
            layout.setMargins(insets[1], insets[0], insets[3], max(insets[2], insets[4]))
            webView.layoutParams = layout
        }
        // Metrics are sent on every layout change, even when the margins stay the same.
        sendMetrics()
    }

    override fun applyState(color: Int) {
        frame.setBackgroundColor(color)
        webView.setBackgroundColor(color)
    }

    /**
     * Replace the WebView's document-start user scripts. Existing scripts are removed first.
     * Flag 'e' defers a script until the DOM is loaded; without flag 'a' it runs only in
     * the top frame.
     */
    fun injectScripts(sources: List<String>, flags: List<String>) {
        // Remove existing scripts.
        for (handle in scriptHandles) handle.remove()
        // A new list is used, so the old handles are not reused once removed.
        scriptHandles = ArrayList()

        // Inject new scripts.
        if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) for (i in sources.indices) {
            var code = sources[i]

            // Treat a missing flag entry as no flags ("").
            val disables = if (i in flags.indices) flags[i] else ""

            // While the DOM is loading, the code runs once on DOMContentLoaded; otherwise it runs
            // immediately. The top-frame check added next wraps this.
            if ('e' in disables) code =
                "document.readyState==='loading'?document.addEventListener('DOMContentLoaded',function(){$code},{once:true}):(function(){$code})();"

            if ('a' !in disables) code = "if(window===window.top){$code}"

            // Scripts apply to every origin. Without the feature, no scripts are added and
            // scriptHandles stays empty.
            scriptHandles.add(WebViewCompat.addDocumentStartJavaScript(webView, code, setOf("*")))
        }
    }

    /**
     * Set the User-Agent string. Empty custom values revert to Android WebView's
     * default user-agent string, and the suffix is appended when present.
     */
    fun setUserAgent(ua: String) {
        // For example, ua "" with suffix "X" gives "<default UA> X", and ua "A" with an empty
        // suffix gives "A".
        val base = ua.ifEmpty { defaultUserAgent }
        webView.settings.userAgentString =
            if (userAgentSuffix.length > 0) "$base ${userAgentSuffix}" else base
    }
}
