/*
 * Hosts a native text input as a tracked window. rootLayout, the view it exposes, holds an
 * InputSurfaceView that fills it and hidden wrappers for child trackers. inputState caches the
 * text from textOffset on, with the selection and composing ranges. applyTextState overwrites that
 * cache from a Go reply and then notifies autofill and the IME. getTextInRange and fullText serve
 * text from the cache or ask Go with event 57. releaseWindow tells Go with event 46 before freeing
 * the native window, and onAttached calls it after cancelling any pending frame callback.
 */
package app.webview

import android.content.MutableContextWrapper
import android.graphics.Rect
import android.os.Looper
import android.view.ActionMode
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Magnifier
import dev.mygo.MyGoNative
import events.EventChannel
import android.view.accessibility.AccessibilityEvent

class RootViewTracker(context: MutableContextWrapper, @JvmField val handle2: Long) : ViewSizeTracker(context, handle2) {
    companion object {
        /** Key names for Android key codes without a printable character. */
        @JvmField
        val keyCodeNames: Map<Int, String> = mapOf(
            66 to "Enter",
            111 to "Escape",
            67 to "Backspace",
            61 to "Tab",
            62 to "Space",
            112 to "Delete",
            122 to "Home",
            123 to "End",
            92 to "PageUp",
            93 to "PageDown",
            21 to "ArrowLeft",
            22 to "ArrowRight",
            19 to "ArrowUp",
            20 to "ArrowDown"
        )

        /** Send an event to Go and apply the returned text and selection state. */
        @JvmStatic
        fun applyTextState(view: RootViewTracker, event: ByteArray) {
            val context = view.context
            // The second argument tells Go whether the caller is on the main thread, as
            // EventChannel.post does.
            val buf = MyGoNative.event(event, Looper.myLooper() == Looper.getMainLooper())
            // With no reply, the cached state is left unchanged.
            val reply = buf?.let { WireBuffer(it) } ?: return
            // The reply is read strictly in order: the text, then six sint64 values, then the
            // doubles; reading out of order would misalign every later field.
            val text = reply.readString()
            val offset = reply.readSint64()
            val length = reply.readSint64()
            val selectionStart = reply.readSint64()
            val selectionEnd = reply.readSint64()
            val composingStart = reply.readSint64()
            val composingEnd = reply.readSint64()
            // The reply ends with four doubles, which are read and not used here.
            reply.readDouble()
            reply.readDouble()
            reply.readDouble()
            reply.readDouble()
            // state is the view's own ConfigData, not a copy, so the assignments below update
            // view.inputState in place.
            val state = view.inputState
            // This is computed before the state is overwritten, so the IME only hears about real
            // selection or composing changes.
            val selectionChanged = !(selectionStart == state.selectionStart && selectionEnd == state.selectionEnd &&
                composingStart == state.composingStart && composingEnd == state.composingEnd)
            state.textValue = text
            state.textOffset = offset
            state.textLength = length
            state.selectionStart = selectionStart
            state.selectionEnd = selectionEnd
            state.composingStart = composingStart
            state.composingEnd = composingEnd
            // Autofill is notified only for fields with an autofill hint, and it gets the full
            // text, which may require another call to Go.
            if (autofillHint(state) != null) {
                val autofill = context.getSystemService(AutofillManager::class.java)
                autofill?.notifyValueChanged(view.inputView, view.virtualId, AutofillValue.forText(view.fullText(state)))
            }
            if (selectionChanged) {
                val imm = context.getSystemService("input_method") as InputMethodManager
                // Positions are narrowed from Long to Int for the IME.
                imm.updateSelection(
                    view.inputView, state.selectionStart.toInt(), state.selectionEnd.toInt(),
                    state.composingStart.toInt(), state.composingEnd.toInt()
                )
            }
        }

        /** Map the web input settings to Android InputType flags. */
        @JvmStatic
        fun inputTypeFor(view: RootViewTracker, state: ConfigData): Int {
            val type = state.inputType
            var isPlainText = true
            // Classes follow Android InputType: 2 is NUMBER, 17 is TEXT with the URI variation, 33
            // is TEXT with the email variation, 3 is PHONE, 12290 is NUMBER with the signed and
            // decimal flags, and 1 is plain TEXT for any other type, including search.
            var inputClass = when (type) {
                "number" -> 2
                "url" -> 17
                "email" -> 33
                "phone" -> 3
                "decimal" -> 12290
                else -> 1
            }
            // An obscured field becomes 18, NUMBER with the password variation, when its class is
            // numeric, and 129, TEXT with the password variation, otherwise; "phone" (3) and "url"
            // (17) both give 129.
            if (state.obscured) {
                // Obscured fields return here, so multiline, capitalize and correct flags never
                // apply. For example, "decimal" gives 12290 and 0xf = 2, so 18 is returned.
                return if ((inputClass and 0xf) == 2) 18 else 129
            }
            // Only types whose low four bits equal 1 get more flags. "url" (17) and "email" (33)
            // continue; "phone" (3) returns here.
            if ((inputClass and 0xf) != 1) return inputClass
            // 0x20000 is the multi-line text flag; for example, "url" with multiline gives 17 |
            // 131072 = 131089.
            if (state.multiline) inputClass = inputClass or 0x20000
            // Only an empty type or "search" counts as plain text, and only plain text gets
            // default capitalization and correction.
            if (type.length != 0 && type != "search") isPlainText = false
            // An explicit autocapitalize value always wins; only other values fall back to the
            // plain-text default of sentences (16384).
            val capitalize = when (state.autocapitalize) {
                "none" -> 0
                "words" -> 8192
                "sentences" -> 16384
                "characters" -> 4096
                else -> if (isPlainText) 16384 else 0
            }
            // The branches are tried in order, so "off" gives the no-suggestions flag 524288 even
            // for plain text, and "on" adds auto-correct 32768 for any type, e.g. "url" gives
            // 32785.
            val correct = when {
                state.autocorrect == "off" -> 524288
                state.autocorrect == "on" || isPlainText -> 32768
                else -> 0
            }
            // For example, an empty type with no autocapitalize or autocorrect gives 1 | 16384 |
            // 32768 = 49153.
            return inputClass or capitalize or correct
        }

        /** Send an accessibility event for a virtual view of the input surface. */
        @JvmStatic
        fun sendAccessibilityEvent(view: RootViewTracker, virtualId: Int, eventType: Int) {
            // The event's source is the virtual child. It is sent only when inputView has a
            // ViewGroup parent.
            val event = AccessibilityEvent.obtain(eventType)
            event.packageName = view.context.packageName
            val source: View = view.inputView
            event.setSource(source, virtualId)
            (source.parent as? ViewGroup)?.requestSendAccessibilityEvent(source, event)
        }

        /** Android autofill hint for the web autocomplete value, or null when none applies. */
        @JvmStatic
        fun autofillHint(state: ConfigData): String? = when (state.autocomplete) {
            "oneTimeCode" -> "smsOTPCode"
            "newPassword", "password" -> "password"
            "address" -> "postalAddress"
            "creditCard" -> "creditCardNumber"
            "username" -> "username"
            "name" -> "name"
            "email" -> "emailAddress"
            "phone" -> "phone"
            "postalCode" -> "postalCode"
            else -> null
        }

        /**
         * This is read from the current display metrics on every access.
         */
        @JvmStatic
        fun getDensity(): Double = AppContext.app.resources.displayMetrics.density.toDouble()

        /** Read an x, y, width, height rectangle and scale it to pixels. */
        @JvmStatic
        fun readRect(r: WireBuffer, density: Double): Rect {
            // The four doubles are taken from r in x, y, width, height order, so the buffer must
            // be positioned at x. toInt truncates toward zero, so x = -0.3 at density 2 gives a
            // left edge of 0, not -1.
            val x = r.readDouble()
            val y = r.readDouble()
            val width = r.readDouble()
            val height = r.readDouble()
            // Each edge is scaled and then truncated. For example, x=10.5 and width=20 at density
            // 2.75 give left 28 and right 83.
            return Rect(
                (x * density).toInt(), (y * density).toInt(),
                ((x + width) * density).toInt(), ((y + height) * density).toInt()
            )
        }
    }

    /**
     * Zero means no native window is held; releaseWindow checks for zero and sets it back to zero.
     */
    @JvmField
    var nativeWindowHandle = 0L
    /**
     * When set, onAttached removes frameCallback from the Choreographer before releasing the
     * window.
     */
    @JvmField
    var frameScheduled = false
    @JvmField
    var pendingEntries: ArrayList<Any>? = null
    var focused = false
    @JvmField
    var actionMode: ActionMode? = null
    var magnifier: Magnifier? = null
    /**
     * This one view fills rootLayout and is the target of IME selection updates, autofill value
     * changes and accessibility events.
     */
    @JvmField
    val inputView = InputSurfaceView(this, context)
    val rootLayout = FrameLayout(context).apply { addView(inputView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
    /**
     * Choreographer removes callbacks by identity, so onAttached's removal only matches because
     * this single instance is kept.
     */
    @JvmField
    val frameCallback = FrameCallbackTask(0, this)
    /**
     * Holds the text window and the ranges that applyTextState rewrites; positions are Longs and
     * are narrowed to Int when handed to Android.
     */
    @JvmField
    var inputState = ConfigData()
    /**
     * One holder per child added through addChildView, pairing the child with its wrapper; whether
     * the list is empty decides if the deferred action is posted.
     */
    @JvmField
    val childEntries = ArrayList<OverlayHolder>()

    /** Virtual view id reported to autofill. */
    @JvmField
    val virtualId = 1
    @JvmField
    var focusedNodeId = -1

    override fun getTargetView(): View = rootLayout
    override fun applyState(color: Int) { rootLayout.setBackgroundColor(color) }
    /**
     * The scheduled frame callback is removed first, so it does not run after the window has been
     * released.
     */
    override fun onAttached() {
        if (frameScheduled) Choreographer.getInstance().removeFrameCallback(frameCallback)
        releaseWindow()
    }

    /** Text in [start, end), from the cached state when possible, otherwise from Go. */
    fun getTextInRange(start: Int, end: Int): String {
        val cached = inputState
        // The cache holds textValue starting at document position firstGeneration. For example,
        // offset 100 with 50 cached characters serves [120,130) as substring(20,30).
        val offset = cached.textOffset.toInt()
        // Positions become cache indices by subtracting the offset; with offset 100 and 50 cached
        // characters, [140,160) gives an end of 60, past the cache, so Go is asked.
        val cachedStart = start - offset
        val cachedEnd = end - offset
        // A reversed range such as [130,120) fails the last check and is also sent to Go.
        if (cachedStart >= 0 && cachedEnd <= cached.textValue.length && cachedStart <= cachedEnd) return cached.textValue.substring(cachedStart, cachedEnd)
        // Ranges outside the cache are fetched from Go. A missing reply yields "", and the two
        // trailing integers in the reply are ignored.
        val b = EventChannel.newEvent(57L, handle)
        b.writeSint64(start.toLong())
        b.writeSint64(end.toLong())
        val buf = MyGoNative.event(b.toByteArray(), Looper.myLooper() == Looper.getMainLooper())
        val reply = buf?.let { WireBuffer(it) } ?: return ""
        val result = reply.readString()
        reply.readSint64()
        reply.readSint64()
        return result
    }

    /** Add a child view to this text input's layout. */
    fun addChildView(child: ViewSizeTracker) {
        child.owner = this
        (child.targetView.parent as? ViewGroup)?.removeView(child.targetView)
        // The wrapper starts GONE with zero size and clips its child, so nothing of the child
        // shows until the wrapper is sized and made visible.
        val quadrantView = FrameLayout(context).apply { clipChildren = true; visibility = View.GONE; addView(child.targetView, FrameLayout.LayoutParams(0, 0)) }
        // Index 0 places the clipped, hidden, zero-sized wrapper beneath inputView.
        rootLayout.addView(quadrantView, 0, FrameLayout.LayoutParams(0, 0))
        // The deferred action is posted only when the first child is added.
        if (childEntries.isEmpty()) rootLayout.post(DeferredAction(7, this))
        // The entry is added after the emptiness check; adding it first would mean the deferred
        // action is never posted.
        childEntries.add(OverlayHolder(child, quadrantView))
    }

    /** Notify Go and release the native window, if one is held. */
    fun releaseWindow() {
        // The zero check and the reset below make repeat calls do nothing. Go is told before the
        // window is released.
        if (nativeWindowHandle != 0L) {
            // The event is built by hand as varint 46 and then the handle, the same layout that
            // EventChannel.newEvent(46, handle) writes.
            val b = WireBuffer()
            b.writeVarint(46L)
            b.writeSint64(handle)
            val buf = MyGoNative.event(b.toByteArray(), Looper.myLooper() == Looper.getMainLooper())
            if (buf != null) WireBuffer(buf)
            MyGoNative.releaseNativeWindow(nativeWindowHandle)
            nativeWindowHandle = 0L
        }
    }

    /** The surface changed: report the window's metrics again. */
    fun flush() = sendMetrics()

    /** The whole text of the input, from the cache when it holds all of it. */
    fun fullText(state: ConfigData): String {
        // The cache is the whole text only when it starts at 0 and holds textLength characters;
        // otherwise [0, textLength) is fetched.
        if (state.textOffset == 0L && state.textValue.length.toLong() == state.textLength) {
            return state.textValue
        }
        // For example, offset 0, text "abc" and length 3 return the cache directly; with offset 5,
        // the request for [0,3) misses the cache and goes to Go.
        return getTextInRange(0, state.textLength.toInt()).toString()
    }
}
