/*
 * Turns a toolbar item click into event 20 for the window held in request.timestamp, with the
 * item's id as the index. The event is posted to the native side from the current looper, and
 * returning true marks the click as handled.
 */
package callbacks;

import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.webview.TimestampedRecord;
import app.webview.WireBuffer;
import events.EventChannel;

/** A toolbar menu item was clicked: event 20 with the window and the item's index. */
public final class MenuCallback implements Toolbar.OnMenuItemClickListener {
    public final TimestampedRecord request;

    public MenuCallback(TimestampedRecord request) {
        this.request = request;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        WireBuffer event = EventChannel.newEvent(20L, request.timestamp);
        event.writeSint64(item.getItemId());
        EventChannel.post(Looper.myLooper(), event.toByteArray());
        return true;
    }
}
