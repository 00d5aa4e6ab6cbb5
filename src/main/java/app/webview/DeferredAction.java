package app.webview;

import android.os.Looper;

import android.graphics.PixelFormat;

import dev.mygo.MyGoNative;
import events.EventChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.HashMap;

public final class DeferredAction implements Function0<Object>, Runnable {
  public final int kind;
  public final ViewSizeTracker owner;

  /**
   * Kinds 0, 1 and any unknown kind pop the page.
   */
  @Override public final Object invoke() {
    switch (this.kind) {
      case 0:
      case 1:
        PageNavigator.popPage(owner, true);
        break;
      case 2:
        HashMap<Long, TitleState> entries = PageNavigator.titleStates;
        long prefix = owner.handle;
        TitleState entry = entries.get(prefix);
        // A missing entry counts as depth 1, so no event is sent for it.
        int depth = entry != null ? entry.size : 1;
        if (depth > 1) {
          WireBuffer buffer = EventChannel.newEvent(21, prefix);
          // Event 21 is sent only when the stack is deeper than one, and carries depth minus one.
          buffer.writeSint64((long) (depth - 1));
          EventChannel.post(Looper.myLooper(), buffer.toByteArray());
        }
        break;
      case 4:
        // The resources are extracted (the payload is their folder): start the native app.
        MyGoNative.start();
        break;
      case 7:
        // The first child window sits beneath the input surface, which then draws on top and is
        // transparent where nothing is drawn, so the child shows through it.
        RootViewTracker input = (RootViewTracker) owner;
        input.inputView.setZOrderOnTop(true);
        input.inputView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        break;
      default:
        PageNavigator.popPage(owner, true);
        break;
    }
    return Unit.INSTANCE;
  }

  public DeferredAction(ViewSizeTracker owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  /** Kind 4 is posted with the resources' folder, kind 7 with its RootViewTracker. */
  public DeferredAction(int kind, Object payload) {
    this(payload instanceof ViewSizeTracker tracker ? tracker : null, kind);
  }

  @Override public final void run() {
    invoke();
  }
}
