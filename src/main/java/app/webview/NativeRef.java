package app.webview;

import dev.mygo.Native;

import java.lang.ref.PhantomReference;

/** PhantomReference carrying a native handle; it is queued on {@link Native#collected} once its referent is unreachable. */
public final class NativeRef extends PhantomReference {

  public final long handle;

  /**
   * get() on a PhantomReference always returns null, so only handle identifies the native object.
   * This reference must itself stay reachable to be queued.
   */
  public NativeRef(Object referent, long handle) {
    super(referent, Native.collected);
    this.handle = handle;
  }
}
