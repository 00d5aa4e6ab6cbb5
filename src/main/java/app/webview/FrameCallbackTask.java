/*
 * Choreographer frame callback whose kind picks the work run on the next frame. Kind 0 clears the
 * tracker's frameScheduled flag and posts an event with tag 44 and the tracker's handle through
 * EventChannel on the current looper. Kind 1 runs a Runnable. Every other kind, including 2 from
 * the second constructor, schedules a ResourceExtractor on the main thread.
 */
package app.webview;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;

import events.EventChannel;

public final class FrameCallbackTask implements Choreographer.FrameCallback {
    public final int kind;
    public final Object payload;
    public FrameCallbackTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }
    public FrameCallbackTask(ProfileInstallerInitializer profileInstallerInitializer, Context context) {
        this.kind = 2;
        this.payload = context;
    }
    @Override
    public final void doFrame(long frameTimeNanos) {
        switch (this.kind) {
            case 0:
                RootViewTracker textInputView = (RootViewTracker) this.payload;
                textInputView.frameScheduled = false;
                long handle = textInputView.handle2;
                WireBuffer wireBuffer = new WireBuffer();
                wireBuffer.writeVarint(44);
                wireBuffer.writeSint64(handle);
                EventChannel.post(Looper.myLooper(), wireBuffer.toByteArray());
                break;
            case 1:
                ((Runnable) this.payload).run();
                break;
            default:
                Context context = (Context) this.payload;
                // Handler.createAsync needs API 28, so older releases use an ordinary handler on
                // the main looper.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                int bound = Math.max(1000, 1);
                // nextInt(1000) returns 0 to 999, so the delay falls between 5000 and 5999 ms.
                int delay = new Random().nextInt(bound) + 5000;
                handler.postDelayed(new ResourceExtractor(context, 1), delay);
                break;
        }
    }
}
