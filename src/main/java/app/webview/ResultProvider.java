/*
 * Zero-argument Kotlin function whose kind picks the result. Kind 0 reads AppContext's network
 * state, posts an event through EventChannel on the current looper and returns Unit. Every other
 * kind returns Native.b().
 */
package app.webview;

import android.os.Looper;

import events.EventChannel;
import dev.mygo.Native;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ResultProvider implements Function0<Object> {
    public final int kind;
    public ResultProvider(int kind) {
        this.kind = kind;
    }
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                AppContext bridge = AppContext.INSTANCE;
                FlagPair networkState = AppContext.getNetworkState();
                boolean first = networkState.first;
                boolean second = networkState.second;
                WireBuffer wireBuffer = new WireBuffer();
                // The payload is tag 16 followed by the two network-state booleans, written in
                // that order.
                wireBuffer.writeVarint(16L);
                wireBuffer.writeBool(first);
                wireBuffer.writeBool(second);
                EventChannel.post(Looper.myLooper(), wireBuffer.toByteArray());
                return Unit.INSTANCE;
            default:
                return Native.b();
        }
    }
}
