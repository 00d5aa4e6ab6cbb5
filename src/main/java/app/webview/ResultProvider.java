package app.webview;

import android.os.Looper;

import channel.EventChannel;
import dev.mygo.Native;
import function.Supplier;
import result.NoResult;

public final class ResultProvider implements Supplier {
    public final int kind;
    public ResultProvider(int kind) {
        this.kind = kind;
    }
    /**
     * Kind 0 posts message 16 with the two network flags to the calling thread's looper and
     * returns NoResult. Every other kind returns Native.b().
     */
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                NativeBridge bridge = NativeBridge.instance;
                FlagPair networkState = NativeBridge.getNetworkState();
                boolean first = networkState.first;
                boolean second = networkState.second;
                WireBuffer wireBuffer = new WireBuffer();
                wireBuffer.writeVarint(16L);
                wireBuffer.writeBool(first);
                wireBuffer.writeBool(second);
                EventChannel.post(Looper.myLooper(), wireBuffer.toByteArray());
                return NoResult.INSTANCE;
            default:
                return Native.b();
        }
    }
}
