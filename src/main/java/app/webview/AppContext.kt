/*
 * Keeps the process-wide Android state that a native layer drives (application context, current
 * activity, root layout, a registry of windows keyed by handle) and carries out that layer's
 * requests on it: opening, laying out, stacking and closing windows, toolbars, tabs and badges,
 * dialogs, menus, notifications, share sheets, document pickers, clipboard, AES-GCM secrets, audio
 * and device queries. Some requests answer by returning a record. Others post an encoded event
 * with the caller's id through EventChannel.post on the current thread's looper, sometimes later
 * from a dialog, popup or permission callback. app, context and root are lateinit and must be
 * assigned before any method that touches them runs.
 */
package app.webview

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import events.EventChannel
import callbacks.MenuCallback
import encoding.EventEncoder
import dev.mygo.MyGoActivity
import protocol.PluginConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.math.max

object AppContext {
    @JvmField
    var activity: MyGoActivity? = null
    /**
     * Used for system services, preferences, the content resolver and FileProvider URIs. Reading
     * it before assignment throws UninitializedPropertyAccessException, as does reading context or
     * root.
     */
    lateinit var app: Context
    lateinit var context: MutableContextWrapper
    lateinit var root: FrameLayout
    /**
     * A getter, not a cached value: each access asks app for the service again.
     */
    @JvmStatic
    val clipboard: ClipboardManager get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    @JvmStatic
    val cm: ConnectivityManager get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    @JvmField
    val windows = HashMap<Long, ViewSizeTracker>()
    @JvmField var started = false; @JvmField var ready = false
    /**
     * defaultInsets takes the value insets has at initialization, Insets.NONE.
     */
    @JvmField var insets: Insets = Insets.NONE; @JvmField var defaultInsets: Insets = insets
    /**
     * updateBackState toggles isEnabled on it; while it is null that method changes nothing.
     */
    @JvmField
    var backState: Notifier? = null
    /**
     * Notifications waiting for the POST_NOTIFICATIONS grant; postNotification asks for the
     * permission only when the first one is added.
     */
    @JvmField
    var pendingPermissions = ArrayList<NamedRecord>()
    @JvmField
    @Volatile var visible = false
    /**
     * Set by watchNetwork so the default-network callback is registered at most once per process.
     */
    var networkCallbackRegistered = false
    /**
     * applyWindowStyle reads both: "light" forces dark bar icons, "dark" forces light ones, any
     * other value follows the system night mode.
     */
    var nightMode = "auto"; var immersive = false
    /**
     * Starts at -1, the value of ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED. It is kept here so
     * applyWindowStyle can reapply it to a newly attached activity.
     */
    var requestedOrientation = -1
    /**
     * Maps a startActivityForResult request code to the call id of the openFilePicker request that
     * used it.
     */
    @JvmField
    val openDocumentCallbacks = HashMap<Int, Long>()
    /**
     * Maps a request code to the call id and path name passed to startSaveDocument.
     */
    @JvmField
    val saveCallbacks = HashMap<Int, Pair<Long, String>>()
    /**
     * Incremented before masking, so codes run 28161, 28162 … 28415, 28160 and then repeat. A
     * request still pending after 256 newer ones has its map entry overwritten.
     */
    var requestCounter = 0

    /** Answers a dialog with event 40 and the chosen index, once. */
    @JvmStatic
    fun replyOnce(answered: kotlin.jvm.internal.Ref.BooleanRef, request: MessageHeader, index: Long) {
        // The BooleanRef is shared by every handler of one dialog, so only the first call posts. A
        // fresh ref, as showDialog passes when there is no activity, always posts.
        if (answered.element) return
        answered.element = true
        val reply = EventChannel.newEvent(40L, request.callId)
        reply.writeSint64(index)
        // Looper.myLooper() is the calling thread's looper, so the reply goes out on whichever
        // looper thread answered.
        EventChannel.post(Looper.myLooper(), reply.toByteArray())
    }

    @JvmStatic
    fun applyWindowStyle() {
        // Without an activity nothing is applied; the stored nightMode, immersive and orientation
        // wait for the next call.
        val a = activity ?: return
        val w = a.window; val v = a.window.decorView
        val c = WindowInsetsControllerCompat(w, v)
        val sys = (a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // Example: nightMode "auto" with the system in night mode gives sys true, so lightBars is
        // false and the bars get light icons.
        val lightBars = nightMode == "light" || (nightMode != "dark" && !sys)
        c.isAppearanceLightStatusBars = lightBars; c.isAppearanceLightNavigationBars = lightBars
        // When immersive hides the bars, a swipe shows them only for a moment.
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (immersive) c.hide(WindowInsetsCompat.Type.systemBars()) else c.show(WindowInsetsCompat.Type.systemBars())
        // Reapplies the orientation stored by setOrientation, which a new activity would not
        // otherwise have.
        a.requestedOrientation = requestedOrientation
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copyContentToFile(uri: Uri, dir: File): File {
        // Falls back to "file" when the provider returns no cursor, no row or a null display name.
        var name = "file"
        app.contentResolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) name = it.getString(0) ?: name
        }
        // Slashes become underscores so the name cannot point into a subdirectory; "a/b.txt" is
        // written as "a_b.txt". An existing file of that name is overwritten.
        val target = File(dir, name.replace('/', '_'))
        // Throws NullPointerException when the resolver returns no stream; IOException from the
        // copy reaches the caller, as @Throws declares.
        app.contentResolver.openInputStream(uri)!!.use { i -> target.outputStream().use { o -> i.copyTo(o) } }
        return target
    }

    @JvmStatic
    fun updateBackState() {
        // Computed before the backState check, so the scan over windows runs even when there is
        // nothing to update.
        val top = findTopmostWindow()
        val n = backState ?: return
        // Only the topmost page stack on the root counts
        var stack: PageStack? = null
        // Scans from the last child, which draws on top, and takes the first child that is a
        // TabContainer with a valid selection or a bare PageStack.
        for (idx in root.childCount - 1 downTo 0) {
            stack = when (val v = root.getChildAt(idx)) {
                is TabContainer -> v.stacks.getOrNull(v.selected)
                is PageStack -> v
                else -> null
            }
            if (stack != null) break
        }
        // Back is live when the stack has a page to pop, a native top window holds focus, or a web
        // top window has history; for example two pages on the stack enable it whatever the top
        // window is.
        n.isEnabled = (stack?.pages?.size ?: 0) > 1
            || (top as? RootViewTracker)?.focused == true
            || (top as? WebViewContainer)?.webView?.canGoBack() == true
    }

    @JvmStatic
    fun findWebWindow(handle: Long): RootViewTracker? =
        windows[handle] as? RootViewTracker

    @JvmStatic
    fun findPageWindow(handle: Long): WebViewContainer? =
        windows[handle] as? WebViewContainer

    // The shown window whose view sits deepest and latest in the root's hierarchy
    @JvmStatic
    fun findTopmostWindow(): ViewSizeTracker? = windows.values
        .filter { it.targetView.isShown }.maxByOrNull { entry ->
            var key = ""
            // Only shown views compete. maxByOrNull gives null when none is shown and keeps the
            // first of equal keys.
            var view: View? = entry.targetView
            while (view != null && view !== root) {
                // The walk also ends at a parent that is not a ViewGroup, so a view outside root
                // gets a key built from its own topmost ancestor.
                val group = view.parent as? ViewGroup ?: break
                // Each index goes in front, so keys compare from the root down and a view outranks
                // its ancestors. A view at index 2 in a group that is child 1 of root: [1, 2].
                key = group.indexOfChild(view).toChar() + key
                view = group
            }
            key
        }

    @JvmStatic
    fun getNetworkState(): FlagPair = FlagPair().apply {
        // With no active network caps is null and first reads false.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        first = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        second = cm.isActiveNetworkMetered
    }

    @JvmStatic
    fun resolveColorAttr(attr: Int): Int {
        // The activity's theme is preferred; context is used while there is no activity.
        val ta = (activity ?: context).obtainStyledAttributes(intArrayOf(attr))
        // Returns -1 when the attribute does not resolve to a color. recycle must come after
        // getColor, since the array cannot be read once recycled.
        val color = ta.getColor(0, -1)
        ta.recycle()
        return color
    }

    fun closeWindow(req: TimestampRecord) {
        // An unknown handle is ignored. The registry entry is removed first, whichever branch
        // follows.
        val w = windows.remove(req.timestamp) ?: return
        val iv = w.owner
        // A window embedded in a parent window only leaves that parent's layout and child list. It
        // has no page, title or stack entry to clear.
        if (iv != null) {
            val idx = iv.childEntries.indexOfFirst { it.window === w }
            if (idx >= 0) { iv.rootLayout.removeView(iv.childEntries[idx].wrapper); iv.childEntries.removeAt(idx) }
            w.onAttached(); return
        }
        // A page window is dropped from the navigator, its saved title state and its stack
        // mapping, and its page is removed from that stack's list. onAttached runs on both paths.
        PageNavigator.removePage(w); PageNavigator.titleStates.remove(w.handle)
        PageNavigator.stacks.remove(w.handle)?.pages?.removeAll { it.controller === w }
        w.onAttached()
    }

    /**
     * Width and height come out in density-independent units. Example: 1080 px at density 2.625
     * gives 411.43, and offsetZ carries the density itself.
     */
    fun getScreenMetrics() = Vector3().apply { val m = app.resources.displayMetrics; offsetX = m.widthPixels.toDouble() / m.density; offsetY = m.heightPixels.toDouble() / m.density; offsetZ = m.density.toDouble() }

    fun writeSecret(req: LayoutHelper): EmojiExactMatcher {
        val ctx = app
        // value is the empty string on success or a "mygo: keystore:" message on any failure.
        return EmojiExactMatcher(3).apply { value = try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // The IV is left to the cipher, which makes a fresh one for each encryption; it is
            // read back from c.iv.
            c.init(Cipher.ENCRYPT_MODE, EventEncoder.keystoreKey())
            val iv = c.iv; val ct = c.doFinal(req.value)
            // The stored blob is IV followed by ciphertext with its GCM tag. readSecret takes the
            // first 12 bytes as the IV, so it relies on the cipher making 12-byte IVs.
            val out = java.util.Arrays.copyOf(iv, iv.size + ct.size)
            System.arraycopy(ct, 0, out, iv.size, ct.size)
            val p = ctx.getSharedPreferences("mygo.secrets", Context.MODE_PRIVATE)
            // The NUL separator keeps service "a" with account "bc" apart from service "ab" with
            // account "c". apply() writes the preferences in the background, and an existing value
            // under the same key is replaced.
            p.edit().putString(req.service + "\u0000" + req.account, Base64.encodeToString(out, Base64.NO_WRAP)).apply()
            ""
        } catch (e: Exception) { "mygo: keystore: ${e.message}" } }
    }

    fun addTab(req: TimedBlob) {
        val w = windows[req.windowId] ?: return
        val ctx = w.context
        val tabs = PageNavigator.tabBars[req.tabsId] ?: return
        val stacks = PageNavigator.stacks
        val old = stacks[w.handle]
        // A stack already held for this window is replaced. If it was not inside a tab bar it sat
        // directly on root, so it is detached and a layout is requested.
        if (old != null) { if (old.tabs == null) { root.removeView(old); PageNavigator.requestLayout() }; stacks.remove(w.handle) }
        val st = PageStack(ctx)
        st.tabs = tabs
        // An empty title is passed as null.
        val holder = PageNavigator.createPage(w, req.title.ifEmpty { null }, false)
        st.pages.add(holder); st.addView(holder.container, FrameLayout.LayoutParams(-1, -1))
        stacks[w.handle] = st
        // idx is the new stack's position in tabs.stacks. It is also the menu item's id and order,
        // so a bar item's id matches the index of its stack.
        val idx = tabs.stacks.size; tabs.stacks.add(st)
        tabs.content.addView(st, FrameLayout.LayoutParams(-1, -1))
        // An icon that BitmapFactory cannot decode leaves the item without an icon instead of
        // failing.
        tabs.bar.menu.add(0, idx, idx, req.title).also { item -> if (req.icon.isNotEmpty()) BitmapFactory.decodeByteArray(req.icon, 0, req.icon.size)?.let { item.icon = BitmapDrawable(ctx.resources, it) } }
    }

    fun applyWindowColor(req: Range) {
        val w = windows[req.first] ?: return
        val color = req.second
        // RGBA to ARGB
        w.applyState(((color ushr 8 and 0xFFFFFFL) or ((color and 0xFFL) shl 24)).toInt().also { w.state = it })
        val st = PageNavigator.stacks[w.handle] ?: return
        // Recolors the toolbar of the window's own page, if that page has one.
        st.pages.firstOrNull { it.controller === w }?.toolbar?.setBackgroundColor(w.state)
        val tabs = st.tabs ?: return
        // The tab background changes only when this stack is the selected tab and the window owns
        // its top page.
        if (tabs.stacks.getOrNull(tabs.selected) !== st) return
        if (st.pages.lastOrNull()?.controller === w) PageNavigator.updateTabBackground(w)
    }

    @Suppress("UNCHECKED_CAST")
    fun setToolbarTitles(req: NestedBitSet): PluginConfig {
        // Every path, including a missing window, stack or page, returns the same PluginConfig(2).
        val win = windows[req.id] ?: return PluginConfig(2)
        val titles = req.value as List<String>
        val st = PageNavigator.stacks[win.handle] ?: return PluginConfig(2)
        val idx = st.pages.indexOfFirst { it.controller === win }
        if (idx < 0) return PluginConfig(2)
        val h = st.pages[idx]
        val page = h.container
        val m = PageNavigator.titleStates
        val ts = m[win.handle]
        // An empty list undoes earlier calls. A toolbar created here is removed; a toolbar that
        // already existed gets back its saved title, plus navigation with DeferredAction(win, 1)
        // when the page is not first in its stack.
        if (titles.isEmpty()) {
            if (ts != null) { m.remove(win.handle); h.toolbar?.let { bar -> if (ts.owned) { page.removeView(bar); h.toolbar = null } else { bar.title = ts.title; PageNavigator.bindNavigation(bar, if (idx > 0) DeferredAction(win, 1) else null) } } }
        } else {
            var bar = h.toolbar
            // The first non-empty call saves the toolbar's prior title and whether it had to be
            // created, so the empty-list path can restore it. Later calls keep that first record.
            if (ts == null) {
                val nw = bar == null
                if (bar == null) {
                    bar = PageNavigator.createToolbar(win, titles.last())
                    page.addView(bar, 0, LinearLayout.LayoutParams(-1, -2)); h.toolbar = bar; PageNavigator.updatePadding()
                }
                m[win.handle] = TitleState(titles.size, bar.title?.toString() ?: "", nw)
            }
            m[win.handle]?.size = titles.size
            // The last title is shown: ["Inbox", "Message"] shows "Message". The navigation action
            // is DeferredAction(win, 2) for more than one title, DeferredAction(win, 3) for a
            // single title on a page that is not first, and none otherwise.
            bar!!.title = titles.last()
            PageNavigator.bindNavigation(bar,
                if (titles.size > 1) DeferredAction(win, 2)
                else if (idx > 0) DeferredAction(win, 3)
                else null)
        }
        return PluginConfig(2)
    }

    fun setToolbarTitle(req: NestedBitSet) {
        val win = windows[req.id] ?: return
        val title = req.value as String
        // Ignored while setToolbarTitles has a title state for this window, so titles set there
        // win over this call.
        if (PageNavigator.titleStates.containsKey(win.handle)) return
        val st = PageNavigator.stacks[win.handle] ?: return
        val h = st.pages.firstOrNull { it.controller === win } ?: return
        // It never creates a toolbar: a page without one keeps none.
        val toolbar = h.toolbar ?: return
        toolbar.title = title
    }

    @Suppress("UNCHECKED_CAST")
    fun setMenuItems(req: TimestampedRecord) {
        val win = windows[req.id] ?: return; val st = PageNavigator.stacks[win.handle] ?: return
        val page = st.pages.firstOrNull { it.controller === win } ?: return
        val toolbar = page.toolbar ?: return
        val icons = req.second as List<String>
        // Items are rebuilt from scratch on each call, with ids and order 0, 1, 2… by position.
        toolbar.menu.clear()
        var i = 0
        for (t in req.first as List<String>) {
            val item = toolbar.menu.add(0, i, i, t)
            // icons is read by the same index as the titles. An empty string decodes to no bytes
            // and gives an item with no icon.
            val ib = Base64.decode(icons[i], Base64.DEFAULT)
            if (ib.isNotEmpty()) { BitmapFactory.decodeByteArray(ib, 0, ib.size)?.let { item.icon = BitmapDrawable(win.context.resources, it) } }
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); i++
        }
        // The click listener is replaced each call and built from this request.
        toolbar.setOnMenuItemClickListener(MenuCallback(req))
    }

    fun startAudio(req: Range): EmojiExactMatcher = EmojiExactMatcher(0).apply { value = try {
            val fmt = AudioFormat.Builder().setSampleRate(req.first.toInt()).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT).build()
            val min = AudioTrack.getMinBufferSize(req.first.toInt(), AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT)
            // The buffer holds req.second milliseconds of stereo float audio, 8 bytes per frame,
            // but never less than the platform minimum. Example: 48000 Hz and 20 ms give
            // 48000*20/1000*8 = 7680 bytes. Multiplying before dividing keeps short durations from
            // truncating to zero.
            val ms = kotlin.math.max(min, (req.first * req.second / 1000 * 8).toInt())
            // The new track starts playing at once and replaces the one held in
            // EventEncoder.audioTrack. value is "" on success or "audio: " followed by the
            // exception.
            EventEncoder.audioTrack = AudioTrack.Builder().setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(fmt).setBufferSizeInBytes(ms).setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build().also { it.play() }; ""
        } catch (e: Exception) { "audio: $e" } }

    fun setOrientation(req: TimestampRecord) {
        val m = req.value.toInt()
        // Bits 1 and 2 select portrait variants and bits 4 and 8 landscape variants.
        val port = (m and 3) != 0; val land = (m and 12) != 0
        val o = when { m == 0 -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            // Checked before the single values: m = 5 has a portrait and a landscape bit and gives
            // FULL_USER. m = 12 reaches the land case and gives SENSOR_LANDSCAPE, m = 3 gives
            // SENSOR_PORTRAIT, and m = 16 has no known bit and gives UNSPECIFIED.
            port && land -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            m == 1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            m == 2 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            m == 3 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            m == 4 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            m == 8 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            land -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        // Stored as well as applied, so applyWindowStyle can restore it on a later activity.
        requestedOrientation = o
        activity?.requestedOrientation = o
    }

    fun setBadge(req: RangeRecord) {
        val index = req.number.toInt()
        val number = req.value as String
        val tabs = PageNavigator.tabBars[req.id] ?: return
        // An empty string removes the badge at that tab index.
        if (number.isEmpty()) { tabs.bar.removeBadge(index); return }
        val badge = tabs.bar.getOrCreateBadge(index)
        val n = number.toIntOrNull()
        // Numeric text shows as a count, so "7" becomes 7; anything else, such as "new", is shown
        // as text.
        if (n != null) badge.number = n
        else badge.text = number
    }

    fun shareFiles(req: ParsedRecord) {
        // Without an activity the caller gets an error event at once and nothing is shared.
        val paths = req.paths; val ci = req.id; val a = activity ?: run { EventChannel.post(Looper.myLooper(), EventEncoder.encodeError(ci, "mygo: no window to share from")); return }
        // Title and text are joined by a newline, and empty parts are left out.
        val text = listOf(req.title, req.text).filter { it.isNotEmpty() }.joinToString("\n")

        val uris = ArrayList(paths.map { FileProvider.getUriForFile(app, "${app.packageName}.mygo.files", File(it)) })

        val intent = if (uris.size > 1) {
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        } else if (uris.size == 1) {
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(paths[0]).extension.lowercase()) ?: "application/octet-stream"
            Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else Intent(Intent.ACTION_SEND).setType("text/plain")

        uris.takeIf { it.isNotEmpty() }?.let { u ->
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Every URI is also placed in the ClipData, so the read grant from
            // FLAG_GRANT_READ_URI_PERMISSION covers each file and not only the first.
            intent.clipData = ClipData.newRawUri(null, u.first()).apply {
                u.drop(1).forEach { s -> addItem(ClipData.Item(s)) }
            }
        }
        if (text.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text)
        try { a.startActivity(Intent.createChooser(intent, null))
            // An error event with an empty message means the chooser was started; a failure to
            // start it sends the exception text.
            EventChannel.post(Looper.myLooper(), EventEncoder.encodeError(ci, "")) }
        catch (e: Exception) { EventChannel.post(Looper.myLooper(), EventEncoder.encodeError(ci, e.toString())) }
    }

    fun captureWindow(req: Range) {
        val id = req.second
        // A closed window and a zero-sized page each reply at once with empty bytes and a message.
        val w = findPageWindow(req.first) ?: run { EventChannel.post(Looper.myLooper(), EventEncoder.encodeCapture(id, ByteArray(0), "mygo: the window is closed")); return }
        val view = w.webView
        if (view.width == 0 || view.height == 0) { EventChannel.post(Looper.myLooper(), EventEncoder.encodeCapture(id, ByteArray(0), "mygo: the page shows nothing")); return }
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The PNG quality argument has no effect, since PNG is lossless. The bitmap is recycled
        // once it has been compressed.
        val s = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.PNG, 100, s); bmp.recycle()
        EventChannel.post(Looper.myLooper(), EventEncoder.encodeCapture(id, s.toByteArray(), ""))
    }

    fun shareFile(req: EmojiExactMatcher) {
        // Without an activity it returns without any reply, unlike shareFiles.
        val a = activity ?: return
        val file = File(req.value)
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.mygo.files", file)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        a.startActivity(Intent.createChooser(intent, null))
    }

    fun postNotification(req: NamedRecord) {
        val act = activity
        // Only API 33 and later need a runtime grant. Earlier versions, or a permission already
        // granted, go straight to showNotification.
        if (Build.VERSION.SDK_INT >= 33 && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (act == null) { EventChannel.post(Looper.myLooper(), EventEncoder.encodeError(req.callId, "mygo: notifications are not allowed")); return }
            pendingPermissions.add(req)
            // Only the first queued request triggers the permission prompt; later ones wait in the
            // same queue.
            if (pendingPermissions.size == 1) act.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 28026)
            return
        }
        showNotification(req)
    }

    fun showNotification(req: NamedRecord) {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val s = req.silent; val group = req.group; val subtext = req.subtext
        // Silent notifications get their own low-importance channel, because a channel's
        // importance cannot be changed once created. Each channel is created only if it does not
        // yet exist.
        val chan = if (s) "mygo.silent" else "mygo"
        if (nm.getNotificationChannel(chan) == null)
            nm.createNotificationChannel(NotificationChannel(chan, readAppInfo().packageName, if (s) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT))
        // An empty tag gets a unique id from nanoTime. A repeated tag reuses the same id, so
        // nm.notify replaces the earlier notification.
        val nid = req.tag.ifEmpty { System.nanoTime().toString() }
        val intent = Intent(app, MyGoActivity::class.java).putExtra("mygo.notification", nid).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // The request code comes from the id's hash. With FLAG_UPDATE_CURRENT a repeated tag
        // updates the existing intent's extras instead of making a new one.
        val pending = PendingIntent.getActivity(app, nid.hashCode(), intent, flags)
        val n = Notification.Builder(app, chan)
            .setSmallIcon(app.applicationInfo.icon).setContentTitle(req.title).setContentText(req.text)
            .setContentIntent(pending).setAutoCancel(true)
        if (subtext.isNotEmpty()) n.setSubText(subtext)
        if (group.isNotEmpty()) n.setGroup(group)
        // An empty error posted after notify tells the caller it succeeded.
        nm.notify(nid, 0, n.build()); EventChannel.post(Looper.myLooper(), EventEncoder.encodeError(req.callId, ""))
    }

    fun cancelNotifications() { (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll() }

    fun startSaveDocument(req: TimestampedRecord) {
        val file = req.second as String
        val ci = req.id
        val pathname = req.first as String
        // Without an activity the caller gets an empty result with a message, and no request code
        // is used.
        val act = activity ?: run { EventChannel.post(Looper.myLooper(), EventEncoder.encodeResult(ci, emptyList(), "mygo: no window to save from")); return }
        // Request codes cycle through 28160..28415
        val code = 28160 + (++requestCounter and 0xFF)
        saveCallbacks[code] = Pair(ci, pathname)

        // The MIME type comes from the suggested file name's extension, which is also passed to
        // the picker as the default title.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(file).extension.lowercase()) ?: "application/octet-stream"

        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, file)
        act.startActivityForResult(intent, code)
    }

    fun openFilePicker(req: SelectionState) {
        // Without an activity the caller gets an empty result with an empty error string.
        val a = activity ?: run { EventChannel.post(Looper.myLooper(), EventEncoder.encodeResult(req.callId, emptyList(), "")); return }
        val code = 28160 + (++requestCounter and 0xFF)
        openDocumentCallbacks[code] = req.callId

        val intent = if (req.directory) {
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        } else {
                val mimes = req.extensions.mapNotNull { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase()) }.distinct()
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(if (mimes.size == 1) mimes[0] else "*/*")
                    .also { if (mimes.size > 1) it.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray()) }
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, req.multiple)
            }
        a.startActivityForResult(intent, code)
    }

    @Suppress("UNCHECKED_CAST")
    fun fillHeaders(req: RangeRecord) {
        val arr = req.value as List<String>
        // An unknown request id returns before countDown.
        val q = NativeBodies.pendingRequests[req.id] as PendingRequest? ?: return
        q.status = req.number.toInt()
        var j = 0
        // arr alternates names and values. A trailing name with no value is skipped, and a
        // repeated name joins its values, so ["A","1","A","2"] gives A = "1, 2".
        while (j + 1 < arr.size) {
            val name = arr[j]
            q.headers[name] = q.headers[name]?.let { it + ", " + arr[j + 1] } ?: arr[j + 1]
            j += 2
        }
        // countDown comes last, after status and headers are set, so anything waiting on ready
        // sees them filled.
        q.ready.countDown()
    }

    fun copyImageToClipboard(req: BlobHolder) {
        try {
            // The same cache file is overwritten on each copy, so only the latest image stays on
            // disk.
            val dir = File(app.cacheDir, "clipboard")
            dir.mkdirs()
            val file = File(dir, "image.png")
            file.writeBytes(req.data)
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.mygo.files", file)
            clipboard.setPrimaryClip(ClipData.newUri(app.contentResolver, "image", uri))
        } catch (e: Exception) {
            // Copying an image is best effort
        }
    }

    fun readSecret(req: SecretRequest): StateRestarter {
        val p = app.getSharedPreferences("mygo.secrets", Context.MODE_PRIVATE)
        val result = StateRestarter().apply { value = ByteArray(0); found = false; error = "" }
        // No stored entry gives found false, an empty value and an empty error, which tells
        // "absent" apart from a failure.
        val v = p.getString(req.service + "\u0000" + req.account, null) ?: return result
        return try {
            val data = Base64.decode(v, Base64.NO_WRAP)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV written by writeSecret and the rest is ciphertext with
            // a 128-bit tag. A wrong key or altered data throws and sets error, leaving found
            // false.
            c.init(Cipher.DECRYPT_MODE, EventEncoder.keystoreKey(), GCMParameterSpec(128, data, 0, 12))
            result.apply { value = c.doFinal(data, 12, data.size - 12); found = true }
        } catch (e: Exception) { result.apply { error = "mygo: keystore: ${e.message}" } }
    }

    /**
     * The lock on FontPaints.instance guards the shared paint and the shared measureBounds rect
     * that every call reuses.
     */
    fun measureFont(req: SampleData): AffineMatrix = synchronized(FontPaints.instance) {
        val p = FontPaints.obtainPaint(req.family, req.size, req.weight, req.italic, false)
        val fm = p.fontMetrics
        AffineMatrix().apply {
            // Paint reports ascent as negative above the baseline, so it is negated to a positive
            // height. xHeight is the negated top of the bounds of "x".
            ascent = -fm.ascent.toDouble(); descent = fm.descent.toDouble()
            xHeight = -FontPaints.measureBounds.apply { p.getTextBounds("x", 0, 1, this) }.top.toDouble()
            if (Build.VERSION.SDK_INT >= 29) {
                underlinePosition = p.underlinePosition.toDouble(); underlineThickness = p.underlineThickness.toDouble()
                strikeoutPosition = -p.strikeThruPosition.toDouble()
            } else { underlinePosition = req.size / 10.0; underlineThickness = max(req.size / 14.0, 1.0); strikeoutPosition = xHeight / 2.0 }
        }
    }

    fun readDisplayConfig(): ConfigRecord = ConfigRecord().apply {
        highContrast = false
        val config = (activity ?: app).resources.configuration
        dark = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // ARGB to RGBA
        accentColor = (if (Build.VERSION.SDK_INT >= 31) app.getColor(android.R.color.system_accent1_600).toLong() else resolveColorAttr(android.R.attr.colorAccent).toLong()).let { (it and 0xFFFFFF) shl 8 or ((it ushr 24) and 0xFF) }
        // A missing setting reads as 1, so reduced motion means animations are explicitly turned
        // off.
        reduceMotion = Settings.Global.getFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        if (Build.VERSION.SDK_INT >= 34) { val ui = app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            // Before API 34 highContrast stays false.
            highContrast = ui.contrast > 0.5f }
        fontScale = config.fontScale.toDouble()
    }

    fun showDialog(request: MessageHeader) {
        var message = request.message; val cancelIndex = request.cancelIndex; val detail = request.detail; val title = request.title
        val act = activity ?: run {
            // With no activity the caller receives cancelIndex at once.
            replyOnce(kotlin.jvm.internal.Ref.BooleanRef(), request, cancelIndex)
            return
        }
        val primaryTitle = (if (title.isEmpty()) message else title)
        // With no title the message becomes the title and the detail the body. Title "", message
        // "Delete?", detail "Can't undo" gives title "Delete?" and body "Can't undo". With both a
        // title and a detail, the detail follows the message after a blank line.
        if (title.isEmpty()) message = detail
        if (title.isNotEmpty() && detail.isNotEmpty()) message += "\n\n$detail"
        val answered = kotlin.jvm.internal.Ref.BooleanRef()
        // Reports the first choice only; later clicks and the cancel are ignored
        fun answer(index: Long) = replyOnce(answered, request, index)
        val builder = AlertDialog.Builder(act).setTitle(primaryTitle)
        if (message.isNotEmpty()) builder.setMessage(message)
        val labels = request.buttons
        // Up to three labels become buttons in the order StateComparator gives. The first is
        // positive; later ones are neutral unless they are the cancel index or the third, which
        // are negative. Longer lists become a selectable item list.
        if (labels.size <= 3) {
            labels.indices.sortedWith(StateComparator(request)).forEachIndexed { position, index ->
                val choose = { answer(index.toLong()) }
                if (position == 0) builder.setPositiveButton(labels[index]) { _, _ -> choose() }
                else if (index.toLong() != cancelIndex && position != 2) builder.setNeutralButton(labels[index]) { _, _ -> choose() }
                else builder.setNegativeButton(labels[index]) { _, _ -> choose() }
            }
        } else builder.setItems(labels.toTypedArray()) { _, which -> answer(which.toLong()) }
        // Cancelling, for example by tapping outside, reports cancelIndex unless a choice was
        // already sent.
        builder.setOnCancelListener { answer(cancelIndex) }
        builder.show()
    }

    fun readAppInfo(): AppInfo = AppInfo().apply {
        val pm = app.packageManager; val pi = pm.getPackageInfo(app.packageName, 0)
        // A null versionName becomes the empty string.
        appName = app.applicationInfo.loadLabel(pm).toString(); versionName = pi.versionName ?: ""
        packageName = app.packageName; filesDir = app.filesDir.absolutePath
        cacheDir = app.cacheDir.absolutePath; tempDir = app.cacheDir.absolutePath
        // Falls back to filesDir when external storage is unavailable; tempDir is the same path as
        // cacheDir.
        externalDir = (app.getExternalFilesDir(null) ?: app.filesDir).absolutePath
        resourcesDir = File(app.filesDir, "mygo-resources").absolutePath
        val locs = app.resources.configuration.locales
        locales = (0 until locs.size()).map { locs[it].toLanguageTag() }
        val fmt = Locale.getDefault(Locale.Category.FORMAT)
        // Calendar counts Sunday as 1, so subtracting 1 makes Sunday 0 and Monday 1.
        locale = fmt.toLanguageTag(); firstDayOfWeek = (Calendar.getInstance(fmt).firstDayOfWeek - 1).toLong()
        hourCycle = if (DateFormat.is24HourFormat(app)) 24L else 12L
        osName = "Android"; osVersion = Build.VERSION.RELEASE; model = Build.MODEL
        // background is true whenever no activity is attached.
        ready = AppContext.ready; background = activity == null
    }

    fun readBattery(): DoubleFlag = DoubleFlag().apply {
        (app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).let { bm ->
            level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100.0
            charging = bm.isCharging
        }
        powerSave = (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
    }

    fun getTimeZoneId(): EmojiExactMatcher = EmojiExactMatcher(5).apply {
        value = TimeZone.getDefault().id
    }

    fun readClipboardImage(): BlobHolder {
        val result = BlobHolder().apply { data = ByteArray(0) }
        val clip = clipboard.primaryClip
        if (clip != null && clip.itemCount != 0) {
            // Only the first clip item is read, and only when it is a URI whose type starts with
            // image/.
            val uri = clip.getItemAt(0).uri
            if (uri != null) {
                val type = app.contentResolver.getType(uri)
                if (type != null && type.startsWith("image/")) {
                    try {
                        val stream = app.contentResolver.openInputStream(uri) ?: return result
                        val bitmap = stream.use { BitmapFactory.decodeStream(it) }
                        if (bitmap != null) {
                            val out = ByteArrayOutputStream()
                            // Any image format is decoded and re-encoded, so the caller always
                            // gets PNG bytes or an empty array.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                            result.data = out.toByteArray()
                        }
                    } catch (e: Exception) {
                        // An unreadable clip leaves the result empty
                    }
                }
            }
        }
        return result
    }

    fun readClipboardText(): InsetsListener {
        val result = InsetsListener().apply { text = ""; present = false }
        val clip = clipboard.primaryClip
        if (clip != null && clip.itemCount > 0) {
            // coerceToText turns URI and intent items into text too. present is true whenever the
            // clip has an item, even if its text is empty.
            result.text = clip.getItemAt(0).coerceToText(app).toString()
            result.present = true
        }
        return result
    }

    fun openWindow(req: SettingsRecord): EmojiExactMatcher {
        val view = req.viewName
        val id = req.id
        return EmojiExactMatcher(1).apply { value = try {
            // A native window, a named view from ViewFactory or, by default, a web window. A view
            // name ViewFactory does not know throws with that name.
            val w = if (req.isNative) { RootViewTracker.keyCodeNames; RootViewTracker(context, id) }
            else if (view.isNotEmpty()) ViewPage(context, id, ViewFactory.createView(view, context, req.options)
                ?: throw IllegalArgumentException("no view $view in this app"))
            else WebViewContainer(context, req)
            // The color goes through the same RGBA to ARGB swap as applyWindowColor before it is
            // stored in state.
            if (req.hasColor) { val color = req.color; w.applyState(((color ushr 8 and 0xFFFFFFL) or ((color and 0xFFL) shl 24)).toInt().also { w.state = it }) }
            // Registered only after construction succeeds; any Throwable leaves the registry
            // unchanged and becomes a "mygo:" message in value.
            windows[id] = w
            // A parent id of 0 means no parent. The window is attached only when the parent is a
            // RootViewTracker.
            if (req.parentId != 0L) findWebWindow(req.parentId)?.addChildView(w)
            ""
        } catch (e: Throwable) { "mygo: ${e.message ?: e.toString()}" } }
    }

    fun pushPage(req: LabeledRecord) {
        val parent = windows[req.parentId] ?: return
        val child = windows[req.childId] ?: return
        val title1 = req.title
        val titles = req.animated
        val stacks = PageNavigator.stacks
        var stack = stacks[parent.handle]
        // A parent with no stack gets one first; the !! relies on createStack having stored it
        // under the parent's handle.
        if (stack == null) { PageNavigator.createStack(parent); stack = stacks[parent.handle]!! }
        val curIdx = stack.pages.indexOfFirst { it.controller === parent }
        // Pushing from a page that is not on top first removes every page above it, so forward
        // pages are discarded.
        if (curIdx >= 0 && curIdx < stack.pages.size - 1) PageNavigator.removePagesFrom(stack, curIdx + 1, false)
        val top = stack.pages.lastOrNull()
        val nextPage = PageNavigator.createPage(child, title1, true)
        val container = nextPage.container
        stack.pages.add(nextPage)
        // The child maps to the same stack as its parent, so closeWindow and later pushes from the
        // child find it.
        stacks[child.handle] = stack
        stack.addView(container, FrameLayout.LayoutParams(-1, -1))
        PageNavigator.updatePadding()
        PageNavigator.updateTabBackground(child)
        // The slide needs a measured stack, so a width of 0 falls back to hiding the old page at
        // once.
        val slide = titles && stack.width > 0
        if (slide) {
            val dist = stack.width.toFloat()
            // The new page starts one full width to the right and slides in over 250 ms while the
            // old one moves a quarter width left. With width 1080 the old page ends at -270 and is
            // hidden when the new page's slide ends.
            container.translationX = dist
            container.animate().translationX(0f).setDuration(250)
                .withEndAction {
                    if (top != null) top.container.visibility = View.INVISIBLE
                }.start()
            top?.container?.animate()?.translationX(-dist * 0.25f)?.setDuration(250)?.start()
        } else top?.container?.visibility = View.INVISIBLE
        updateBackState()
    }

    fun applyLayout(req: NestedBitSet) {
        val winRec = findWebWindow(req.id) ?: return
        val places = req.value as ByteArray
        val entries = winRec.childEntries
        val layout = winRec.rootLayout
        val r = WireBuffer(places)
        val rw = RootViewTracker.getDensity()
        val placed = HashSet<OverlayHolder>()
        var position = 0
        // Each record holds an id, the view rect, the padded rect, a count and that many clip
        // rects, all read through RootViewTracker.readRect with the density.
        while (r.pos < r.buf.size) {
            val nativeId = r.readSint64()
            val raw = RootViewTracker.readRect(r, rw)
            val pad = RootViewTracker.readRect(r, rw)
            val count = r.readSint64().toInt()
            val cache = ArrayList<Rect>(count)
            for (k in 0 until count) cache.add(RootViewTracker.readRect(r, rw))
            // A record for an unknown id is skipped only after it has been fully read, so the next
            // record still starts at the right byte.
            val entry = entries.firstOrNull { it.window.handle == nativeId } ?: continue
            val child = entry.window
            val wrapper = entry.wrapper
            val lp = wrapper.layoutParams as FrameLayout.LayoutParams
            // The wrapper takes the padded rect, and the view is offset inside it: raw left 100
            // with pad left 90 gives a left margin of 10.
            lp.leftMargin = pad.left; lp.topMargin = pad.top
            lp.width = pad.width(); lp.height = pad.height()
            wrapper.layoutParams = lp
            val vlp = child.targetView.layoutParams as FrameLayout.LayoutParams
            vlp.leftMargin = raw.left - pad.left; vlp.topMargin = raw.top - pad.top
            vlp.width = raw.width(); vlp.height = raw.height()
            child.targetView.layoutParams = vlp
            child.targetView.post { entry.wrapper.invalidate() }
            entry.frame = pad
            entry.clipRects = cache
            wrapper.visibility = View.VISIBLE
            // Wrappers are reordered to follow record order, so later records stack above earlier
            // ones; position counts only matched records.
            if (layout.indexOfChild(wrapper) != position) {
                layout.removeView(wrapper); layout.addView(wrapper, position)
            }
            position++; placed.add(entry)
        }
        // Children with no record in this pass are hidden instead of removed.
        for (entry in entries) if (entry !in placed) entry.wrapper.visibility = View.GONE
    }

    fun showContextMenu(req: LocationRecord) {
        val tw = findWebWindow(req.windowId)
        val act = activity
        var anchor: View? = tw?.rootLayout
        // Falls back to the topmost shown window when the web window or its layout is missing. The
        // anchor only decides whether a menu is shown; the popup hangs from a 1x1 view placed at
        // x, y times the density.
        if (tw == null || anchor == null) anchor = findTopmostWindow()?.targetView
        if (act != null && anchor != null) {
            val av = View(act); val density = app.resources.displayMetrics.density
            val lp = FrameLayout.LayoutParams(1, 1)
            lp.leftMargin = (req.x * density).toInt(); lp.topMargin = (req.y * density).toInt()
            root.addView(av, lp)
            val popup = PopupMenu(act, av)
            val reader = WireBuffer(req.items)
            var group = 0; var id = 0
            while (reader.pos < reader.buf.size) {
                val tag = reader.readSint64()
                val title = reader.readString()
                val enabled = reader.readBool()
                val checked = reader.readBool()
                // A tag of 0 is not an item: it starts a new group, which the menu draws as a
                // separator. Real items use the tag as their id and insertion order as their
                // position.
                if (tag == 0L) { group++; continue }
                val item = popup.menu.add(group, tag.toInt(), id, title)
                item.isEnabled = enabled
                if (checked) { item.isCheckable = true; item.isChecked = true }
                id++
            }
            // Stays 0 unless an item is clicked, so closing the menu without a choice replies 0.
            var selected = 0L
            popup.setOnMenuItemClickListener { item ->
                selected = item.itemId.toLong()
                true
            }
            // The dismiss listener sends the reply and removes the temporary anchor view.
            popup.setOnDismissListener {
                root.removeView(av)
                val reply = EventChannel.newEvent(18L, req.callId)
                reply.writeSint64(selected)
                EventChannel.post(Looper.myLooper(), reply.toByteArray())
            }
            // Showing is posted so the anchor view is laid out before the popup measures its
            // position.
            root.post { popup.show() }
            return
        }
        // With no activity or anchor the caller is answered at once with 0.
        val reply = EventChannel.newEvent(18L, req.callId)
        reply.writeSint64(0L)
        EventChannel.post(Looper.myLooper(), reply.toByteArray())
    }

    fun watchNetwork() {
        if (networkCallbackRegistered) return
        // The flag is set before registering, so a second call never adds a second callback.
        networkCallbackRegistered = true
        cm.registerDefaultNetworkCallback(NetworkChangeCallback(ResultProvider(0)))
    }
}
