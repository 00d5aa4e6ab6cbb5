/*
 * Dispatches binary requests to Android platform services. call reads a varint opcode from the
 * front of the message, and each branch then reads that opcode's arguments from the same
 * WireBuffer in a fixed order. It acts on AppContext, PageNavigator, FontPaints, NativeBodies or
 * EventEncoder state and returns either null or the bytes written to a fresh output buffer.
 * Windows, tab containers and pending requests are looked up by sint64 id, and most branches that
 * find no entry do nothing. Some results are not returned but posted through EventChannel on the
 * calling thread's looper, and the font branches hold the FontPaints.instance lock around their
 * work.
 */
package dev.mygo

import actions.AccessibilityHost
import events.EventChannel
import encoding.EventEncoder
import android.widget.Magnifier
import app.webview.AppContext
import app.webview.BlobHolder
import app.webview.BoolField
import app.webview.ConfigData
import app.webview.EmojiExactMatcher
import app.webview.FontPaints
import app.webview.LabeledRecord
import app.webview.LayoutHelper
import app.webview.LocationRecord
import app.webview.MessageHeader
import app.webview.NamedRecord
import app.webview.NativeBodies
import app.webview.NestedBitSet
import app.webview.PageNavigator
import app.webview.PendingRequest
import app.webview.ParsedRecord
import app.webview.Range
import app.webview.RangeRecord
import app.webview.RootViewTracker
import app.webview.SampleData
import app.webview.SecretRequest
import app.webview.SelectionActionCallback
import app.webview.SelectionState
import app.webview.SettingsRecord
import app.webview.TabContainer
import app.webview.TimedBlob
import app.webview.TimestampRecord
import app.webview.TimestampedRecord
import app.webview.ViewFactory
import app.webview.ViewSizeTracker
import app.webview.WireBuffer

import android.app.NotificationManager
import android.app.UiModeManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import android.media.AudioTrack
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.util.Log
import android.view.ActionMode
import android.view.Choreographer
import android.view.HapticFeedbackConstants
import android.view.PointerIcon
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.autofill.AutofillManager
import android.view.inputmethod.InputMethodManager

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONObject

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

object Host {
  @JvmStatic
  fun call(msg: ByteArray): ByteArray? {
    val ctx = AppContext
    val buf = WireBuffer(msg)
    val out = WireBuffer()
    // The opcode is truncated to Int. Any value with no branch falls through to the final return
    // null, the same result as the branches that send no reply.
    when (buf.readVarint().toInt()) {
      0x01 -> {
        ctx.readAppInfo().write(out)
        return out.toByteArray()
      }
      0x02 -> {
        ctx.getTimeZoneId().write(out)
        return out.toByteArray()
      }
      0x03 -> {
        ctx.readDisplayConfig().writeTo(out)
        return out.toByteArray()
      }
      0x04 -> {
        val mode = buf.readString()
        // setApplicationNightMode is only called on API level S and newer. On older devices the
        // mode string is still consumed but has no effect. Any value other than "dark" or "light"
        // selects automatic mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val uiman = AppContext.app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
          uiman.setApplicationNightMode(
            if (mode == "dark") UiModeManager.MODE_NIGHT_YES else if (mode == "light") UiModeManager.MODE_NIGHT_NO else UiModeManager.MODE_NIGHT_AUTO,
          )
        }
        return null
      }
      0x05 -> {
        ctx.getScreenMetrics().writeTo(out)
        return out.toByteArray()
      }
      0x06 -> {
        val err = buf.readBool()
        val text = buf.readString()
        // The boolean picks the log priority: true logs at ERROR and false at INFO, both under the
        // tag "mygo".
        Log.println(if (err) Log.ERROR else Log.INFO, "mygo", text)
        return null
      }
      0x07 -> {
        ctx.openWindow(SettingsRecord(buf)).write(out)
        return out.toByteArray()
      }
      0x08 -> {
        // The window id is read and discarded; only the global visible flag changes.
        buf.readSint64()
        AppContext.visible = true
        return null
      }
      0x09 -> {
        ctx.applyLayout(NestedBitSet(buf, 0))
        return null
      }
      0x0A -> {
        val windowId = buf.readSint64()
        val tracker = AppContext.windows.get(windowId) as ViewSizeTracker?
        if (tracker != null) {
          // The page is shown before the tracker is told its layout changed. The back state is
          // then recomputed from the new page stack.
          PageNavigator.showPage(tracker)
          tracker.onLayoutChanged()
          AppContext.updateBackState()
        }
        return null
      }
      0x0B -> {
        val windowId = buf.readSint64()
        val tracker = AppContext.windows.get(windowId) as ViewSizeTracker?
        if (tracker != null) {
          // The page is removed and the back state refreshed only when the id maps to a tracker.
          PageNavigator.removePage(tracker)
          AppContext.updateBackState()
        }
        return null
      }
      0x0C -> {
        ctx.closeWindow(TimestampRecord(buf, 0))
        return null
      }
      0x0D -> {
        // The color arguments are parsed into a Range with 2 as its second constructor argument
        // before being applied to the window.
        val color = Range(buf, 2)
        ctx.applyWindowColor(color)
        return null
      }
      0x0E -> {
        val windowId = buf.readSint64()
        val tracker = AppContext.windows.get(windowId) as ViewSizeTracker?
        if (tracker != null) {
          // Focus goes to the tracker's target view when it has one; a missing view is skipped.
          tracker.getTargetView()?.requestFocus()
        }
        return null
      }
      0x0F -> {
        ctx.setToolbarTitle(NestedBitSet(buf, 2))
        return null
      }
      0x10 -> {
        val windowId = buf.readSint64()
        val kids = PageNavigator.tabBars
        // Creates a tab container bound to the window id and registers it under that id. It is not
        // attached to the view tree until opcode 0x12.
        kids.put(windowId, TabContainer(AppContext.context, windowId))
        return null
      }
      0x11 -> {
        ctx.addTab(TimedBlob(buf))
        return null
      }
      0x12 -> {
        val windowId = buf.readSint64()
        val kids = PageNavigator.tabBars
        val container = kids.get(windowId) as TabContainer?
        if (container != null) {
          // The first tab is selected before the container is attached.
          container.select(0)
          PageNavigator.attachToContainer(container)
        }
        return null
      }
      0x13 -> {
        val windowId = buf.readSint64()
        // The tab index arrives as sint64 and is truncated to Int.
        val index = buf.readSint64().toInt()
        val container = PageNavigator.tabBars.get(windowId)
        if (container != null) {
          container.select(index)
        }
        return null
      }
      0x14 -> {
        ctx.setBadge(RangeRecord(buf, 1))
        return null
      }
      0x15 -> {
        val windowId = buf.readSint64()
        val kids = PageNavigator.tabBars
        // The registry entry and the view are removed together, so a second 0x15 for the same id
        // finds nothing and does nothing.
        val container = kids.remove(windowId)
        if (container != null) {
          AppContext.root.removeView(container)
          PageNavigator.requestLayout()
        }
        return null
      }
      0x16 -> {
        ctx.pushPage(LabeledRecord(buf))
        return null
      }
      0x17 -> {
        val windowId = buf.readSint64()
        val finished = buf.readBool()
        val tracker = AppContext.windows.get(windowId) as ViewSizeTracker?
        if (tracker != null) {
          PageNavigator.popPage(tracker, finished)
        }
        // Unlike 0x0A and 0x0B, the back state is refreshed even when the window id is unknown.
        AppContext.updateBackState()
        return null
      }
      0x18 -> {
        ctx.setToolbarTitles(NestedBitSet(buf, 1))
        return out.toByteArray()
      }
      0x19 -> {
        // The id is read and discarded; this opcode has no effect.
        buf.readSint64()
        return null
      }
      0x1A -> {
        val windowId = buf.readSint64()
        val url = buf.readString()
        val wp = AppContext.findPageWindow(windowId)
        if (wp != null) {
          wp.webView.loadUrl(url)
        }
        return null
      }
      0x1B -> {
        val windowId = buf.readSint64()
        val html = buf.readString()
        val baseUrl = buf.readString()
        val wp = AppContext.findPageWindow(windowId)
        if (wp != null) {
          // An empty base URL is passed as null. The MIME type and encoding are fixed to text/html
          // and utf-8.
          wp.webView.loadDataWithBaseURL(if (baseUrl.length == 0) null else baseUrl, html, "text/html", "utf-8", null)
        }
        return null
      }
      0x1C -> {
        val windowId = buf.readSint64()
        val nocache = buf.readBool()
        val wp = AppContext.findPageWindow(windowId)
        if (wp != null) {
          val wv = wp.webView
          if (nocache) {
            // With nocache set, clearCache(false) clears the WebView cache but keeps disk files
            // before the reload.
            wv.clearCache(false)
          }
          wv.reload()
        }
        return null
      }
      0x1D -> {
        val windowId = buf.readSint64()
        val wv = AppContext.findPageWindow(windowId)?.webView
        wv?.stopLoading()
        return null
      }
      0x1E -> {
        val windowId = buf.readSint64()
        val wv = AppContext.findPageWindow(windowId)?.webView
        wv?.goBack()
        return null
      }
      0x1F -> {
        val windowId = buf.readSint64()
        val wv = AppContext.findPageWindow(windowId)?.webView
        wv?.goForward()
        return null
      }
      0x20 -> {
        val windowId = buf.readSint64()
        val js = buf.readString()
        val wp = AppContext.findPageWindow(windowId)
        if (wp != null) {
          wp.webView?.evaluateJavascript(js, null)
        }
        return null
      }
      0x21 -> {
        val windowId = buf.readSint64()
        val resultId = buf.readSint64()
        val script = buf.readString()
        val wp = AppContext.findPageWindow(windowId)
        if (wp == null) {
          // When the window is gone, an error result with an empty value is posted at once under
          // resultId, so the waiter still gets an answer.
          val ev = EventEncoder.encodeAsyncResult(resultId, "", "mygo: the window is closed")
          EventChannel.post(Looper.myLooper(), ev)
          return null
        }
        // The script is JSON-quoted and becomes the body of a function built with the
        // async-function constructor, so it may use await and return. A resolved value is
        // stringified and sent with an empty error to the page's asyncResult bridge under
        // resultId. A rejection, or an error thrown while building or starting the function (such
        // as a syntax error), is sent as the error text with an empty value. Example: "return 1+1"
        // reports the value "2". The answer comes back through that bridge, not through this
        // call's return.
        val wrapped = "(function(){var r=" + resultId + ";try{var F=Object.getPrototypeOf(async function(){}).constructor;new F(" + JSONObject.quote(script) + ")().then(function(v){mygoAndroid.asyncResult(r,String(v),'')},function(e){mygoAndroid.asyncResult(r,'',String(e&&e.message||e))})}catch(e){mygoAndroid.asyncResult(r,'',String(e&&e.message||e))}})()"
        wp.webView.evaluateJavascript(wrapped, null)
        return null
      }
      0x22 -> {
        val windowId = buf.readSint64()
        val scale = buf.readDouble()
        val wp = AppContext.findPageWindow(windowId)
        if (wp != null) {
          val wv = wp.webView
          if (wv != null) {
            val settings = wv.getSettings()
            // The scale factor becomes a text zoom percentage and is truncated: 1.25 gives 125,
            // and 1.333 gives 133.
            settings?.setTextZoom((scale * 100.0).toInt())
          }
        }
        return null
      }
      0x23 -> {
        val windowId = buf.readSint64()
        val ua = buf.readString()
        val wp = AppContext.findPageWindow(windowId)
        wp?.setUserAgent(ua)
        return null
      }
      0x24 -> {
        val windowId = buf.readSint64()
        // Two string lists are read in order: scripts for the start of a page load, then scripts
        // for its end.
        val atStart = buf.readStringList()
        val atEnd = buf.readStringList()
        val wp = AppContext.findPageWindow(windowId)
        wp?.injectScripts(atStart, atEnd)
        return null
      }
      0x25 -> {
        val winArgs = Range(buf, 1)
        ctx.captureWindow(winArgs)
        return null
      }
      0x26 -> {
        val windowId = buf.readSint64()
        val reply = EmojiExactMatcher(6)
        reply.text = ""
        val wv = AppContext.findPageWindow(windowId)?.webView
        val ua = wv?.getSettings()?.getUserAgentString()
        // The reply is the WebView's user agent, or an empty string when the window, WebView or
        // settings are missing.
        reply.text = ua ?: ""
        reply.write(out)
        return out.toByteArray()
      }
      0x27 -> {
        val headersArgs = RangeRecord(buf, 0)
        ctx.fillHeaders(headersArgs)
        return null
      }
      0x28 -> {
        val requestId = buf.readSint64()
        val chunk = buf.readBytes()
        val pr = NativeBodies.pendingRequests.get(requestId) as PendingRequest?
        val stream = pr?.stream
        // The chunk is appended to the pending request's stream. An unknown request id, or a
        // request without a stream, drops the chunk.
        stream?.chunks?.put(chunk)
        return null
      }
      0x29 -> {
        val requestId = buf.readSint64()
        NativeBodies.completeRequest(requestId)
        return null
      }
      0x2A -> {
        val requestId = buf.readSint64()
        // The string argument is read and discarded; the request is then completed exactly as in
        // 0x29.
        buf.readString()
        NativeBodies.completeRequest(requestId)
        return null
      }
      0x2B -> {
        val dialogArgs = MessageHeader(buf)
        ctx.showDialog(dialogArgs)
        return null
      }
      0x2C -> {
        val fileArgs = SelectionState(buf)
        ctx.openFilePicker(fileArgs)
        return null
      }
      0x2D -> {
        val shareData = EmojiExactMatcher(buf)
        ctx.shareFile(shareData)
        return null
      }
      0x2E -> {
        ctx.readClipboardText().writeTo(out)
        return out.toByteArray()
      }
      0x2F -> {
        val text = buf.readString()
        // The text is set as a plain-text clip with a null label and replaces the current primary
        // clip.
        AppContext.clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
        return null
      }
      0x30 -> {
        val url = buf.readString()
        val result = BoolField()
        // The result defaults to false and becomes true only if startActivity returns without
        // throwing. Any exception, such as no activity handling the URI, reports false.
        result.flag = false
        try {
          val uri = Uri.parse(url)
          val action = Intent(Intent.ACTION_VIEW, uri)
          // NEW_TASK is added because the context used may be the application rather than an
          // activity.
          action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          val act = AppContext.activity
          val ctx2 = (if (act != null) act else AppContext.app)
          ctx2.startActivity(action)
          result.flag = true
        } catch (e: Exception) {
          result.flag = false
        }
        result.write(out)
        return out.toByteArray()
      }
      0x31 -> {
        val secretArgs = SecretRequest(buf)
        ctx.readSecret(secretArgs).writeState(out)
        return out.toByteArray()
      }
      0x32 -> {
        val wargs = LayoutHelper(buf)
        ctx.writeSecret(wargs).write(out)
        return out.toByteArray()
      }
      0x33 -> {
        val service = buf.readString()
        val key = buf.readString()
        // The stored secret is deleted under the key service + NUL + key in the private
        // "mygo.secrets" preferences. The NUL keeps service "a" with key "bc" distinct from
        // service "ab" with key "c". apply() commits the edit asynchronously. The reply is an
        // empty string.
        AppContext.app.getSharedPreferences("mygo.secrets", Context.MODE_PRIVATE).edit().remove(service + "\u0000" + key).apply()
        val reply = EmojiExactMatcher(2)
        reply.text = ""
        out.writeString(reply.text)
        return out.toByteArray()
      }
      0x34 -> {
        val notifyArgs = NamedRecord(buf)
        ctx.postNotification(notifyArgs)
        return null
      }
      0x35 -> {
        val tag = buf.readString()
        val nm = AppContext.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is cancelled by its tag with id 0, so the tag alone identifies it.
        nm.cancel(tag, 0)
        return null
      }
      0x36 -> {
        ctx.cancelNotifications()
        return null
      }
      0x37 -> {
        val on = buf.readBool()
        val act = AppContext.activity
        // Nothing happens when there is no activity or it has no window.
        act?.getWindow()?.let { win ->
          if (on) {
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          } else {
            win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          }
        }
        return null
      }
      0x38 -> {
        AppContext.getNetworkState().write(out)
        return out.toByteArray()
      }
      0x39 -> {
        ctx.watchNetwork()
        return null
      }
      0x3A -> {
        ctx.readBattery().write(out)
        return out.toByteArray()
      }
      0x3B -> {
        val mode = buf.readString()
        val immersive = buf.readBool()
        // Both values are stored on AppContext before applyWindowStyle runs, so the style is
        // applied from the stored state.
        AppContext.nightMode = mode
        AppContext.immersive = immersive
        AppContext.applyWindowStyle()
        return null
      }
      0x3C -> {
        val orientArgs = TimestampRecord(buf, 1)
        ctx.setOrientation(orientArgs)
        return null
      }
      0x3D -> {
        val shareArgs = ParsedRecord(buf)
        ctx.shareFiles(shareArgs)
        return null
      }
      0x3E -> {
        val saveArgs = TimestampedRecord(buf, 0)
        ctx.startSaveDocument(saveArgs)
        return null
      }
      0x3F -> {
        // The reply is the raw image bytes from the clipboard reader, length-prefixed by
        // writeBytes.
        out.writeBytes(ctx.readClipboardImage().data)
        return out.toByteArray()
      }
      0x40 -> {
        val wrapper = BlobHolder()
        wrapper.data = ByteArray(0)
        val data = buf.readBytes()
        // The holder starts with an empty array and is then given the received image bytes before
        // the copy request.
        wrapper.data = data
        ctx.copyImageToClipboard(wrapper)
        return null
      }
      0x41 -> {
        val menuArgs = LocationRecord(buf)
        ctx.showContextMenu(menuArgs)
        return null
      }
      0x42 -> {
        val menuArgs = TimestampedRecord(buf, 1)
        ctx.setMenuItems(menuArgs)
        return null
      }
      0x43 -> {
        val windowId = buf.readSint64()
        val viewType = buf.readString()
        // The three strings after the view type are read and discarded.
        buf.readString()
        buf.readString()
        buf.readString()
        if (ViewFactory.factories.get(viewType) != null) {
          throw ClassCastException()
        }
        // When no factory is registered for the view type, an event is built with code 14 for the
        // window: an empty string, the message, then "NoPlugin". It is posted on the current
        // looper rather than returned.
        val msg = "no plugin $viewType in this app"
        val ev = WireBuffer()
        ev.writeVarint(14)
        ev.writeSint64(windowId)
        ev.writeString("")
        ev.writeString(msg)
        ev.writeString("NoPlugin")
        val bytes = ev.toByteArray()
        EventChannel.post(Looper.myLooper(), bytes)
        return null
      }
      0x44 -> {
        val sinceId = Range()
        sinceId.start = 0
        sinceId.end = 0
        val blobId = buf.readSint64()
        // The two sint64 arguments become the start and end of a Range passed to startAudio. The
        // reply is the text of its result.
        sinceId.start = blobId
        val nodeId = buf.readSint64()
        sinceId.end = nodeId
        val err = ctx.startAudio(sinceId)
        out.writeString(err.text)
        return out.toByteArray()
      }
      0x45 -> {
        val data = buf.readBytes()
        var err = ""
        val track = EventEncoder.audioTrack
        if (track == null) {
          err = "audio: closed"
        } else {
          // The bytes are read as little-endian 32-bit floats. asFloatBuffer covers whole floats
          // only, so trailing bytes are ignored; for example, 10 bytes give 2 samples.
          val fb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
          val n = fb.remaining()
          val samples = FloatArray(n)
          fb.get(samples)
          // WRITE_BLOCKING waits until the samples are written. A negative return is an AudioTrack
          // error code and is reported in the message, while an empty reply string means success.
          val written = track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
          if (written < 0) {
            err = "audio: AudioTrack error " + written
          }
        }
        out.writeString(err)
        return out.toByteArray()
      }
      0x46 -> {
        val t = EventEncoder.audioTrack
        if (t != null) {
          // The track is stopped and released, then cleared, so later 0x45 writes report "audio:
          // closed". The reply is empty bytes.
          t.stop()
          t.release()
        }
        EventEncoder.audioTrack = null
        return out.toByteArray()
      }
      0x47 -> {
        val style = buf.readString()
        val topWin = AppContext.findTopmostWindow()
        // Haptics play on the topmost window's target view, falling back to the root view.
        val view: View = topWin?.getTargetView() ?: AppContext.root
        // REJECT and CONFIRM are used only on API level R and newer; older devices fall back to
        // LONG_PRESS and VIRTUAL_KEY. Unknown styles use VIRTUAL_KEY.
        var type = when (style) {
          "medium" -> HapticFeedbackConstants.CONTEXT_CLICK
          "heavy" -> HapticFeedbackConstants.LONG_PRESS
          "warning", "error" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
          "selection" -> HapticFeedbackConstants.CLOCK_TICK
          "light" -> HapticFeedbackConstants.KEYBOARD_TAP
          "success" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
          else -> HapticFeedbackConstants.VIRTUAL_KEY
        }
        view.performHapticFeedback(type)
        return null
      }
      0x48 -> {
        val windowId = buf.readSint64()
        val wt = AppContext.findWebWindow(windowId)
        // The frameScheduled flag keeps repeated requests from posting the frame callback twice.
        // It is set here, and no new callback is posted until it is false again.
        if (wt != null && !wt.frameScheduled) {
          wt.frameScheduled = true
          Choreographer.getInstance().postFrameCallback(wt.frameCallback)
        }
        return null
      }
      0x49 -> {
        // native text input
        val windowId = buf.readSint64()
        // The fields are read in the sender's order into a new ConfigData, which replaces the
        // window's input state after it is compared with the old one.
        val s = ConfigData()
        s.enabled = buf.readBool()
        s.startTime = buf.readSint64()
        s.endTime = buf.readSint64()
        s.x = buf.readDouble()
        s.y = buf.readDouble()
        s.width = buf.readDouble()
        s.height = buf.readDouble()
        buf.readBool() // unused flag
        s.multiline = buf.readBool()
        s.obscured = buf.readBool()
        s.inputType = buf.readString()
        s.label = buf.readString()
        s.autocapitalize = buf.readString()
        s.autocorrect = buf.readString()
        s.autocomplete = buf.readString()
        s.textValue = buf.readString()
        s.textOffset = buf.readSint64()
        s.textLength = buf.readSint64()
        s.selectionStart = buf.readSint64()
        s.selectionEnd = buf.readSint64()
        s.composingStart = buf.readSint64()
        s.composingEnd = buf.readSint64()
        val wt = AppContext.findWebWindow(windowId)
        if (wt != null) {
          val old = wt.inputState
          wt.inputState = s
          val vid = wt.virtualId
          val view = wt.inputView
          val ctx2 = wt.context
          val afm = ctx2.getSystemService(AutofillManager::class.java)
          if (afm != null) {
            // Autofill applies to a state only when it is enabled and RootViewTracker gives it a
            // hint. typeChanged is true when endTime differs or the old state was disabled.
            val wasA = old.enabled && RootViewTracker.autofillHint(old) != null
            val nowA = s.enabled && RootViewTracker.autofillHint(s) != null
            val typeChanged = s.endTime != old.endTime || !old.enabled
            // The old field is exited when it took part in autofill and is now disabled or
            // replaced. If it was obscured, held text and the new field takes no autofill, the
            // autofill session is committed.
            if (wasA && (!s.enabled || typeChanged)) {
              afm.notifyViewExited(view, vid)
              if (old.obscured && old.textLength > 0 && !nowA) afm.commit()
            }
            if (nowA && (!wasA || typeChanged)) {
              val loc = IntArray(2)
              view.getLocationOnScreen(loc)
              // The rectangle is the view's screen position plus the four values scaled by
              // density. With the view at (0, 100), density 2, x 10, y 20, width
              // 50 and height 30, the rectangle is l=20, t=140, r=120, b=200.
              val l = loc[0] + (s.x * RootViewTracker.getDensity()).toInt()
              val t = loc[1] + (s.y * RootViewTracker.getDensity()).toInt()
              val r = l + (s.width * RootViewTracker.getDensity()).toInt()
              val b = t + (s.height * RootViewTracker.getDensity()).toInt()
              // The view is marked important for autofill before notifyViewEntered, with the
              // field's screen rectangle.
              view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES)
              afm.notifyViewEntered(view, vid, Rect(l, t, r, b))
            }
          }
          val imm = ctx2.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
          val layoutChanged = old.multiline != s.multiline || old.obscured != s.obscured || old.inputType != s.inputType || old.label != s.label || old.autocapitalize != s.autocapitalize || old.autocorrect != s.autocorrect || old.autocomplete != s.autocomplete
          // A newly enabled field, a change in any keyboard-shaping field, or a new endTime
          // restarts input and shows the keyboard. Disabling hides the keyboard and restarts
          // input.
          if (s.enabled && (!old.enabled || layoutChanged || s.endTime != old.endTime)) {
            view.requestFocus()
            imm.restartInput(view)
            imm.showSoftInput(view, 0)
          } else if (!s.enabled && old.enabled) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
            imm.restartInput(view)
          } else if (s.enabled) {
            // With the same field still active, a new startTime only reshows the keyboard.
            // Selection or composition changes are passed to the input method as Ints truncated
            // from sint64.
            if (s.startTime != old.startTime) imm.showSoftInput(view, 0)
            if (s.selectionStart != old.selectionStart || s.selectionEnd != old.selectionEnd || s.composingStart != old.composingStart || s.composingEnd != old.composingEnd) {
              imm.updateSelection(view, s.selectionStart.toInt(), s.selectionEnd.toInt(), s.composingStart.toInt(), s.composingEnd.toInt())
            }
          }
        }
        return null
      }
      0x4A -> {
        // set the pointer icon of a window
        val windowId = buf.readSint64()
        val name = buf.readString()
        val wt = AppContext.findWebWindow(windowId)
        if (wt != null) {
          // Cursor names map to system pointer types; unknown names give the arrow.
          val kind = when (name) {
            "notAllowed" -> PointerIcon.TYPE_NO_DROP
            "pointer" -> PointerIcon.TYPE_HAND
            "grab" -> PointerIcon.TYPE_GRAB
            "move" -> PointerIcon.TYPE_ALL_SCROLL
            "none" -> PointerIcon.TYPE_NULL
            "text" -> PointerIcon.TYPE_TEXT
            "grabbing" -> PointerIcon.TYPE_GRABBING
            "resizeX" -> PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW
            "resizeY" -> PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW
            "crosshair" -> PointerIcon.TYPE_CROSSHAIR
            else -> PointerIcon.TYPE_ARROW
          }
          wt.inputView.setPointerIcon(PointerIcon.getSystemIcon(wt.context, kind))
        }
        return null
      }
      0x4B -> {
        val windowId = buf.readSint64()
        // The second sint64 is read and discarded.
        buf.readSint64()
        val wt = AppContext.findWebWindow(windowId) ?: return null
        // Pending entries are dropped and a content-changed event is sent, so accessibility
        // services query the view again.
        wt.pendingEntries = null
        wt.inputView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        return null
      }
      0x4C -> {
        // announce
        val text = buf.readString()
        val topWin = AppContext.findTopmostWindow()
        val view: View = topWin?.getTargetView() ?: AppContext.root
        view.announceForAccessibility(text)
        return null
      }
      0x4D -> {
        // show selection action menu
        val menu = AccessibilityHost(1)
        val windowId = buf.readSint64()
        val sx = buf.readDouble()
        val sy = buf.readDouble()
        val texts = buf.readStringList()
        menu.items = texts
        val wt = AppContext.findWebWindow(windowId) ?: return null
        // Any open action mode for the window is finished before a new one starts, so at most one
        // floating menu is open per window.
        wt.actionMode?.finish()
        val d = RootViewTracker.getDensity()
        val x = (sx * d).toInt()
        val y = (sy * d).toInt()
        // The menu is anchored to a 1-pixel rectangle at the density-scaled point. Example: (10.5,
        // 20) at density 3 gives (31, 60, 32, 61).
        val rect = Rect(x, y, x + 1, y + 1)
        wt.actionMode = wt.inputView.startActionMode(SelectionActionCallback(menu, wt, rect), ActionMode.TYPE_FLOATING)
        return null
      }
      0x4E -> {
        // mark a window focused
        val windowId = buf.readSint64()
        val on = buf.readBool()
        val wt = AppContext.findWebWindow(windowId)
        if (wt != null) {
          wt.focused = on
        }
        // The back state is refreshed even when the window id is unknown.
        AppContext.updateBackState()
        return null
      }
      0x4F -> {
        // show the magnifier at logical coordinates
        val windowId = buf.readSint64()
        val x = buf.readDouble()
        val y = buf.readDouble()
        val wt = AppContext.findWebWindow(windowId)
        if (wt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          // The magnifier is created once per window on first use and reused afterwards. Both
          // magnifier branches do nothing below API level P.
          var mag = wt.magnifier
          if (mag == null) {
            mag = Magnifier.Builder(wt.inputView).build()
            wt.magnifier = mag
          }
          val d = RootViewTracker.getDensity()
          // Logical coordinates are multiplied by the density to get pixels in the input view.
          mag.show((x * d).toFloat(), (y * d).toFloat())
        }
        return null
      }
      0x50 -> {
        // magnifier dismiss
        val windowId = buf.readSint64()
        val wt = AppContext.findWebWindow(windowId)
        if (wt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          val mag = wt.magnifier
          if (mag != null) mag.dismiss()
        }
        return null
      }
      0x51 -> {
        val ms = SampleData()
        ms.family = buf.readString()
        ms.size = buf.readDouble()
        ms.weight = buf.readSint64()
        ms.italic = buf.readBool()
        val m = ctx.measureFont(ms)
        // The reply is six doubles in this fixed order, which the reader must match.
        out.writeDouble(m.ascent)
        out.writeDouble(m.descent)
        out.writeDouble(m.xHeight)
        out.writeDouble(m.underlinePosition)
        out.writeDouble(m.underlineThickness)
        out.writeDouble(m.strikeoutPosition)
        return out.toByteArray()
      }
      0x52 -> {
        // run advance of each string
        val family = buf.readString()
        val size = buf.readDouble()
        val style = buf.readSint64()
        val bold = buf.readBool()
        val italic = buf.readBool()
        val strings = buf.readStringList()
        var widths = DoubleArray(0)
        // The paint is obtained and used under the FontPaints.instance lock, as in the other font
        // branches.
        synchronized(FontPaints.instance) {
          val fp = FontPaints.obtainPaint(family, size, style, bold, italic)
          widths = DoubleArray(strings.size)
          for (index in widths.indices) {
            val s = strings[index]
            // The whole string is both the run and its context, laid out left to right, with the
            // offset at its end, so the result is the full advance of the string.
            widths[index] = fp.getRunAdvance(s, 0, s.length, 0, s.length, false, s.length).toDouble()
          }
        }
        // The reply is a varint count followed by one double per string.
        out.writeVarint(widths.size.toLong())
        for (w in widths) out.writeDouble(w)
        return out.toByteArray()
      }
      0x53 -> {
        // advance of each char of a text
        val family = buf.readString()
        val size = buf.readDouble()
        val style = buf.readSint64()
        val bold = buf.readBool()
        val italic = buf.readBool()
        val text = buf.readString()
        val rtl = buf.readBool()
        var widths = DoubleArray(0)
        synchronized(FontPaints.instance) {
          val fp = FontPaints.obtainPaint(family, size, style, bold, italic)
          val chars = text.toCharArray()
          val raw = FloatArray(chars.size)
          // Advances are written into raw at one entry per UTF-16 char, laid out in the direction
          // given by rtl, so the reply count equals the char count.
          fp.getTextRunAdvances(chars, 0, chars.size, 0, chars.size, rtl, raw, 0)
          widths = DoubleArray(raw.size)
          for (k in widths.indices) widths[k] = raw[k].toDouble()
        }
        out.writeVarint(widths.size.toLong())
        for (w in widths) out.writeDouble(w)
        return out.toByteArray()
      }
      0x54 -> {
        // glyphMask: returns (dx, dy, w, h, isBgra, bytes)
        val str = buf.readString()
        val size = buf.readDouble()
        val style = buf.readSint64()
        val bold = buf.readBool()
        val text = buf.readString()
        val scale = buf.readDouble()
        val advance = buf.readDouble()
        var dx: Long
        var dy: Long
        var w: Long
        var h: Long
        var bgra: Boolean
        var bytes: ByteArray
        synchronized(FontPaints.instance) {
          bytes = ByteArray(0)
          dx = 0
          dy = 0
          w = 0
          h = 0
          bgra = false
          var found = true
          var blank = true
          for (i in 0 until text.length) {
            val c = text[i]
            // Text made only of whitespace or space characters, including empty text, leaves blank
            // true. It then gets the zero-size reply with empty bytes.
            if (!(Character.isWhitespace(c) || Character.isSpaceChar(c))) {
              blank = false
              break
            }
          }
          if (!blank) {
            found = false
            val fp = FontPaints.obtainPaint(str, size, style, bold, false)
            val r: Rect = FontPaints.measureBounds
            fp.getTextBounds(text, 0, text.length, r)
            // The text bounds are scaled, shifted right by advance and padded by 2 pixels on each
            // side. Example: left 1, right 9, top -10, bottom 2, scale 2, advance 0.5 give lx 0,
            // rx 21, ty -22, by 6, so bw is 21 and bh is 28.
            var lx = floor(r.left * scale + advance).toInt() - 2
            var rx = ceil(r.right * scale + advance).toInt() + 2
            var ty = floor(r.top * scale).toInt() - 2
            var by = ceil(r.bottom * scale).toInt() + 2
            var bw = rx - lx
            var bh = by - ty
            // A box of 4 pixels or less, or over 2048, on either side leaves found false, which
            // yields the zero-size reply.
            if (bw > 4 && bh > 4 && bw <= 2048 && bh <= 2048) {
              var bm = FontPaints.sharedBitmap
              // The shared bitmap is replaced only when too small. The new one is at least the
              // requested size, at least its previous size, and at least 64 pixels each way. It is
              // cleared to transparent before each use.
              if (bm == null || bm.width < bw || bm.height < bh) {
                bm?.recycle()
                bm = Bitmap.createBitmap(max(bw, max(bm?.width ?: 0, 64)), max(bh, max(bm?.height ?: 0, 64)), Bitmap.Config.ARGB_8888)
                FontPaints.sharedBitmap = bm
              }
              bm.eraseColor(0)
              val canvas = Canvas(bm)
              // The canvas is translated by (advance - lx, -ty) and then scaled. With lx 0,
              // advance 0.5 and ty -22, the baseline origin lands at (0.5, 22) in the bitmap.
              canvas.translate((advance - lx).toFloat(), (-ty).toFloat())
              canvas.scale(scale.toFloat(), scale.toFloat())
              canvas.drawText(text, 0f, 0f, fp)
              val buffer = ByteBuffer.allocate(bm.byteCount)
              bm.copyPixelsToBuffer(buffer)
              val argb = buffer.array()
              // The stride is the full bitmap width, which may exceed bw because the bitmap is
              // reused. Each pixel is 4 bytes, with byte 3 read as alpha and bytes 0-2 as color
              // channels.
              val stride = bm.width * 4
              var coloredWant = false
              // a visible pixel whose channels fall clearly below its alpha is colored
              outer@ for (y in 0 until bh) for (x in 0 until bw) {
                val p = y * stride + x * 4
                val alpha = argb[p + 3].toInt() and 0xFF
                // Only pixels with alpha above 32 are tested. A pixel is plain when all three
                // channels are at least alpha minus 24. Example: alpha 200 with channels 190, 200,
                // 185 is plain (threshold 176), while 120, 200, 200 marks the glyph as colored.
                if (alpha > 32) {
                  val t = alpha - 24
                  if ((argb[p].toInt() and 0xFF) >= t && (argb[p + 1].toInt() and 0xFF) >= t && (argb[p + 2].toInt() and 0xFF) >= t) continue
                  coloredWant = true
                  break@outer
                }
              }
              dx = lx.toLong()
              dy = ty.toLong()
              w = bw.toLong()
              h = bh.toLong()
              // A colored glyph sends all 4 bytes of each pixel, copied row by row to drop the
              // stride padding. Otherwise only the alpha byte is sent, one byte per pixel.
              if (coloredWant) {
                bgra = true
                bytes = ByteArray(bw * bh * 4)
                for (y in 0 until bh) {
                  System.arraycopy(argb, y * stride, bytes, y * bw * 4, bw * 4)
                }
              } else {
                bytes = ByteArray(bw * bh)
                for (k in bytes.indices) {
                  val y = k / bw
                  val x = k % bw
                  bytes[k] = argb[y * stride + x * 4 + 3].toInt().toByte()
                }
              }
              found = true
            }
          }
          // When nothing was rendered, the reply is zero offsets, zero size, false and empty
          // bytes.
          if (!found) {
            dx = 0
            dy = 0
            w = 0
            h = 0
            bgra = false
          }
        }
        // The reply order is dx, dy, w, h, the 4-byte flag, then the pixel bytes.
        out.writeSint64(dx)
        out.writeSint64(dy)
        out.writeSint64(w)
        out.writeSint64(h)
        out.writeBool(bgra)
        out.writeBytes(bytes)
        return out.toByteArray()
      }
      0x55 -> {
        // loadFontFile(bytes, family) → (family, error)
        val bytes = buf.readBytes()
        val requested = buf.readString()
        var name = ""
        var err = ""
        synchronized(FontPaints.instance) {
          try {
            // The font bytes go to a temporary file in the cache directory. The file is deleted in
            // the finally block, even when loading throws.
            val tmp = File.createTempFile("font", ".ttf", AppContext.app.cacheDir)
            val tf = try { tmp.writeBytes(bytes); Typeface.createFromFile(tmp) } finally { tmp.delete() }
            // An empty family name becomes "font" plus one more than the number of registered
            // typefaces; with two registered, the name is "font3". A repeated name replaces the
            // earlier typeface.
            val usedFamily = if (requested.length == 0) "font" + (FontPaints.typefaceByName.size + 1) else requested
            FontPaints.typefaceByName.put(usedFamily, tf)
            // typefaceCache is cleared after each successful load.
            FontPaints.typefaceCache.clear()
            name = usedFamily
          } catch (e: Exception) {
            // On any failure the name stays empty and the error carries the exception message
            // prefixed with "mygo: ".
            err = "mygo: " + e.message
          }
        }
        out.writeString(name)
        out.writeString(err)
        return out.toByteArray()
      }
    }
    // Reached only by opcodes with no branch above.
    return null
  }
}
