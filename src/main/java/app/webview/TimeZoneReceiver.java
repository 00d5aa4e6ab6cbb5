/*
 * Reports time-zone changes to native code. Clearing the JVM's default zone makes getDefault read
 * the system zone again, and its ID is posted through EventChannel after a leading varint of 6.
 */
package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.TimeZone;

import events.EventChannel;

public final class TimeZoneReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Without this reset, getDefault would keep returning the zone cached before the change.
        TimeZone.setDefault((TimeZone)null);
        String tzId = TimeZone.getDefault().getID();
        WireBuffer buf = new WireBuffer();
        buf.writeVarint((long)6);
        buf.writeString(tzId);
        byte[] b = buf.toByteArray();
        EventChannel.post(Looper.myLooper(), b);
    }
}
