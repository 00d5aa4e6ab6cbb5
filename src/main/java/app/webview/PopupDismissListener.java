/*
 * When the popup menu closes, removes the given view from the root layout and posts event 18. The
 * event carries the request's callId followed by the id currently held in the shared LongRef.
 */
package app.webview;

import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import events.EventChannel;
import kotlin.jvm.internal.Ref;

public final class PopupDismissListener implements PopupMenu.OnDismissListener {
    public final View view;
    public final LocationRecord request;
    public final Ref.LongRef callback;

    public PopupDismissListener(View view, LocationRecord request, Ref.LongRef callback) {
        this.view = view;
        this.request = request;
        this.callback = callback;
    }

    @Override // android.widget.PopupMenu.OnDismissListener
    public final void onDismiss(PopupMenu popupMenu) {
        AppContext.root.removeView(this.view);
        long callId = this.request.callId;
        // Read only at dismiss time, so whatever was stored in the LongRef before dismissal is
        // what gets sent.
        long selectionId = this.callback.element;
        WireBuffer open = EventChannel.newEvent(18L, callId);
        open.writeSint64(selectionId);
        byte[] event = open.toByteArray();
        // Posts on the looper of the thread running onDismiss.
        EventChannel.post(Looper.myLooper(), event);
    }
}
