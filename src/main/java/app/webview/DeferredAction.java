package app.webview;

import android.os.Looper;

import events.EventChannel;

import java.util.HashMap;

public final class DeferredAction implements L0.a_2 {
  public final int kind;
  public final ViewSizeTracker owner;

  /**
   * Kinds 0, 1 and any unknown kind pop the page.
   */
  @Override public final Object a() {
    switch (this.kind) {
      case 0:
      case 1:
        PageNavigator.popPage(owner, true);
        break;
      case 2:
        HashMap<Long, StackEntry> entries = PageNavigator.pendingRequests;
        long prefix = owner.handle;
        StackEntry entry = entries.get(prefix);
        // A missing entry counts as depth 1, so no event is sent for it.
        int depth = entry != null ? entry.depth : 1;
        if (depth > 1) {
          WireBuffer buffer = EventChannel.newEvent(21, prefix);
          // Event 21 is sent only when the stack is deeper than one, and carries depth minus one.
          buffer.writeSint64((long) (depth - 1));
          EventChannel.dispatch(Looper.myLooper(), buffer.toByteArray());
        }
        break;
      default:
        PageNavigator.popPage(owner, true);
        break;
    }
    return E0.g_2.c;
  }

  public DeferredAction(ViewSizeTracker owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }
}
