package app.webview;

import android.os.Looper;

import app.events.EventChannel;

import java.util.concurrent.CopyOnWriteArrayList;

public final class Notifier {

  public androidx.activity.s_2 dispatcher;
  public final int kind;
  public final Object payload;
  public boolean active;
  public final CopyOnWriteArrayList<java.lang.Object> listeners;

  /**
   * Starts inactive with no listeners.
   */
  public Notifier(int kind, Object payload) {
    this.kind = kind;
    this.payload = payload;
    this.active = false;
    this.listeners = new CopyOnWriteArrayList<Object>();
  }

  public final void reset() {
  }

  /** Sends event kind 11 with the given name and value when the topmost view is a {@link TextInputView}. */
  public static void sendEvent(String eventName, double value) {
    NativeBridge bridge = NativeBridge.instance;
    Object t = NativeBridge.findTopmostWindow();
    TextInputView targetWindow = null;
    // When the topmost window is not a TextInputView, the event is silently dropped.
    if (t instanceof TextInputView window) {
      targetWindow = window;
    }
    if (targetWindow != null) {
      int number = 11;
      long handle = targetWindow.handle;
      WireBuffer writer = new WireBuffer();
      // Layout: kind 11, the window's handle, the name, then the value.
      writer.writeVarint(number);
      writer.writeSint64(handle);
      writer.writeString(eventName);
      writer.writeDouble(value);
      byte[] eventData = writer.toByteArray();
      EventChannel.send(Looper.myLooper(), eventData);
    }
  }

  /**
   * Only kind 0 reports "cancelled" with value 0.0; every other kind does nothing.
   */
  public void onCancel() {
    switch (kind) {
      case 0:
        sendEvent("cancelled", 0.0);
        return;
      default:
        return;
    }
  }
}
