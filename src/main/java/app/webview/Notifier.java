package app.webview;

import android.os.Looper;

import androidx.activity.OnBackPressedCallback;

import events.EventChannel;

import java.util.concurrent.CopyOnWriteArrayList;

public final class Notifier extends OnBackPressedCallback {

  public final int kind;
  public final Object payload;
  public boolean active;
  public final CopyOnWriteArrayList<java.lang.Object> listeners;

  /**
   * Starts inactive with no listeners.
   */
  public Notifier(int kind, Object payload) {
    super(false);
    this.kind = kind;
    this.payload = payload;
    this.active = false;
    this.listeners = new CopyOnWriteArrayList<Object>();
  }

  public final void reset() {
  }

  /** Sends event kind 11 with the given name and value when the topmost view is a {@link TextInputView}. */
  public static void sendEvent(String eventName, double value) {
    AppContext bridge = AppContext.INSTANCE;
    Object t = AppContext.findTopmostWindow();
    RootViewTracker targetWindow = null;
    // When the topmost window is not a TextInputView, the event is silently dropped.
    if (t instanceof RootViewTracker window) {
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
      EventChannel.post(Looper.myLooper(), eventData);
    }
  }

  /**
   * Back is enabled by AppContext.updateBackState while one of these can take it: a focused text
   * input hears of it, else the web view goes back, else the top page is popped.
   */
  @Override
  public void handleOnBackPressed() {
    ViewSizeTracker top = AppContext.findTopmostWindow();
    if (top instanceof RootViewTracker input && input.getFocused()) {
      sendEvent("invoked", 1.0);
    } else if (top instanceof WebViewContainer page && page.getWebView().canGoBack()) {
      page.getWebView().goBack();
    } else if (top != null) {
      PageNavigator.popPage(top, true);
    }
  }

  @Override
  public void handleOnBackCancelled() {
    onCancel();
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
