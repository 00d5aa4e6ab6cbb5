package dev.mygo

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import app.webview.AppContext
import app.webview.BridgeException
import bridge.GoException
import app.webview.NativeRef
import app.webview.SessionRegistry
import bridge.UnsupportedException
import bridge.WireReader
import app.webview.WireWriter
import java.lang.ref.ReferenceQueue
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.jvm.internal.Ref

/// The JVM side of the native bridge: the entry points the native side calls and the handles it holds.
object Native {

	/**
	 * writeError sends these as the first byte of an error, so the native side depends on their
	 * values.
	 */
	private const val ERR_CANCELED = 4
	private const val ERR_CLOSED = 3
	private const val ERR_CODE = 1
	private const val ERR_GO = 5
	private const val ERR_OTHER = 0
	private const val ERR_UNSUPPORTED = 2

	private val modules = ConcurrentHashMap<String, NativeModule>()

	/// Objects handed to the native side, by handle; a `release` op drops one.
	internal val objects = ConcurrentHashMap<Long, Any>()

	/// The last handle given out by [retain].
	private val lastHandle = AtomicLong()

	internal val tasks = SessionRegistry()
	internal val demands = ConcurrentHashMap<Long, Any>()
	internal val conts = ConcurrentHashMap<Long, (ByteArray?) -> Unit>()

	/// The coroutine root of the bridge.
	@JvmField
	val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

	///main-thread handler
	private val main = Handler(Looper.getMainLooper())

	@JvmStatic
	fun init(
		name: String, cls: String, context: Long
	): String? {
		return try {
			// the module's Kotlin object must be a NativeModule
			Class.forName(cls).getField("INSTANCE").get(null) as NativeModule
			null
		} catch (e: ReflectiveOperationException) {
			"the app has no Kotlin of the native module $name ($cls): build it with mygo build"
		} catch (e: Throwable) {
			"loading the Kotlin of the native module $name: $e"
		}
	}

	/// One op on a handle, sent by the native side.
	@JvmStatic
	fun op(
		name: String, op: String, stop: Long, handle: Long, payload: ByteArray?
	) {
		when (op) {
			// a stored demand can't be served in this build
			"next" -> if (demands[stop] != null) throw ClassCastException()

			"release" -> objects.remove(stop)

			/// the native side's reply: resume the waiting call with it
			"resume" -> conts.remove(stop)?.invoke(answer(handle, payload))

			"cancel" -> {
				// jobs, done and canceled are read and changed under one lock. A cancel for a task
				// that has neither started nor finished is kept in canceled.
				val task = synchronized(tasks) {
					val removed = tasks.jobs.remove(stop) as Job?
					// neither running nor finished: remember the cancel for later
					if (removed == null && !tasks.done.remove(stop)) {
						tasks.canceled.add(stop)
					}
					removed
				}
				// The task is cancelled outside the lock.
				task?.cancel()
			}
		}
	}

	/// A call into a module by name; a module that isn't loaded answers with an error.
	@JvmStatic
	fun invoke(
		name: String, sym: String, target: Long, args: ByteArray, callId: Long
	): ByteArray {
		if (modules[name] != null) {
			// a registered module can't be used as a NativeModule in this build
			throw ClassCastException()
		}
		val out = WireWriter()
		out.buf = ByteArray(64)
		// The first eight bytes are reserved for the status, which is filled in after the error is
		// written.
		out.pos = 8
		writeError(out, BridgeException("native: $name is not loaded"))
		// the first eight bytes carry the status 1
		repeat(8) { out.buf[it] = (1L ushr (8 * it)).toByte() }
		return out.buf.copyOf(out.pos)
	}

	/// A direct call into a module by name; a module that isn't loaded gives 0.
	@JvmStatic
	fun direct(
		name: String, sym: String, frame: Long, args: LongArray
	): Long {
		if (modules[name] != null) {
			// a registered module can't be used as a NativeModule in this build
			throw ClassCastException()
		}
		return 0L
	}

	private fun readError(m: NativeModule, reader: WireReader): Throwable {
		throw NullPointerException()
	}

	internal fun <R> answerOf(m: NativeModule, bs: ByteArray?, then: (ByteArray?) -> R): R {
		throw NullPointerException()
	}

	/// Holders whose references get enqueued here once collected.
	@JvmField
	val collected = ReferenceQueue<Any>()

	/// References kept alive until the releaser has told the native side.
	private val held = ConcurrentHashMap.newKeySet<NativeRef>()

	private val releaser: Thread by lazy {
		Thread({
			while (true) {
				// remove() blocks until a reference is enqueued. Only NativeRef instances are
				// expected on this queue.
				val ref = collected.remove() as NativeRef
				held.remove(ref)
				// 5: tell the native side the handle is released
				send(5L, ref.handle, 0L, null)
			}
		}, "mygo-native-release").apply {
			isDaemon = true
			start()
		}
	}

	/// Register a holder whose collection releases the native handle.
	internal fun releaseWith(
		holder: Any, handle: Long
	) {
		// held keeps the NativeRef strongly reachable. Without it the reference could be collected
		// before it is enqueued, and the handle would never be released.
		held.add(NativeRef(holder, handle))
		// Touching the lazy starts the releaser thread once, on first use.
		releaser
	}

	internal fun retain(v: Any): Long {
		// Handles start at 1, so 0 never names an object.
		val handle = lastHandle.incrementAndGet()
		objects[handle] = v
		return handle
	}

	internal fun view(handle: Long): View? = objects[handle] as? View

	/// Runs the native side's pending main-thread work.
	@JvmStatic
	fun runPending() = MyGoNative.drain()

	/// The releaser thread, started on first use.
	@JvmStatic
	fun b(): Thread = releaser

	/// The main-thread half of [onMain]: runs [body], keeps its result or failure, and wakes the caller.
	@JvmStatic
	fun <T> postOnMain(result: Ref.ObjectRef<Result<T>?>, body: () -> T, latch: CountDownLatch) {
		result.element = runCatching { body() }
		latch.countDown()
	}

	/// Runs [body] on the main thread and waits for its result.
	fun <T> onMain(body: () -> T): T {
		// Posting from the main thread and waiting would deadlock, so body runs directly.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return body()
		}
		var result: Result<T>? = null
		val latch = CountDownLatch(1)
		main.post {
			// A failure is captured and rethrown on the calling thread instead of the main thread.
			result = runCatching { body() }
			latch.countDown()
		}
		latch.await()
		return result!!.getOrThrow()
	}

	/// Writes the error's kind, class name and message.
	fun writeError(w: WireWriter, e: Throwable) {
		// A null message falls back to toString().
		val message = e.message ?: e.toString()
		val code: Int
		val type: String
		when (e) {
			is UnsupportedException -> {
				code = ERR_UNSUPPORTED
				type = ""
			}
			is BridgeException -> {
				code = ERR_CLOSED
				type = ""
			}
			is GoException -> {
				code = ERR_GO
				type = ""
			}
			is CancellationException -> {
				code = ERR_CANCELED
				type = ""
			}
			else -> {
				type = e.javaClass.name
				code = ERR_OTHER
			}
		}
		// Layout is a code byte, an empty string, the class name (empty for known kinds), a zero
		// long, then the message.
		w.ensureCapacity(1)
		w.buf[w.pos++] = code.toByte()
		w.writeString("")
		w.writeString(type)
		w.writeLong(0L)
		w.writeString(message)
	}

	/// Prefixes [bytes] with [method] as eight little-endian bytes.
	private fun answer(
		method: Long, bytes: ByteArray?
	): ByteArray {
		// With method 1 and a 3-byte payload, the frame is 11 bytes: 1, seven zeros, then the
		// payload. A null payload gives 8 bytes.
		val frame = ByteArray(8 + (bytes?.size ?: 0))
		repeat(8) { frame[it] = (method ushr (8 * it)).toByte() }
		bytes?.let { it.copyInto(frame, 8) }
		return frame
	}

	val activity: Activity?
		get() = AppContext.activity

	val context: Context
		get() = AppContext.app

	@JvmStatic
	external fun buffer(
		call: Long, result: Long
	): ByteBuffer

	@JvmStatic
	external fun send(
		code: Long, handle: Long, arg: Long, payload: ByteArray?
	): ByteArray?
}
