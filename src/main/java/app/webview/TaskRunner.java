package app.webview;

import android.content.Context;

import dev.mygo.Native;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Kind 0 hands its three arguments to {@link Native}; any other kind loads the EmojiCompat font configuration on the
 * given executor and reports a failure to the callback, shutting the executor down.
 */
public final class TaskRunner implements Runnable {

    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final Object sync;

    /**
     * The fields are reused per kind. Kind 0 expects M0.i_2, L0.a_2 and CountDownLatch; other
     * kinds expect A0.f_2, R0.d_2 and ThreadPoolExecutor. Note the argument order.
     */
    public TaskRunner(Object funcFacade, Object resultCallback, Object uiHandler, int i) {
        this.kind = i;
        this.primary = funcFacade;
        this.secondary = resultCallback;
        this.sync = uiHandler;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Native.postOnMain ((kotlin.jvm.internal.Ref.ObjectRef) this.primary, (kotlin.jvm.functions.Function0) this.secondary, (CountDownLatch) this.sync);
                break;
            default:
                // emoji2's FontRequestEmojiCompatConfig loads its font on the executor itself.
                /*
                A0.f_2 accessibilityNodeInfoCompatLollipop = (A0.f_2) this.primary;
                R0.d_2 value = (R0.d_2) this.secondary;
                ThreadPoolExecutor executor2 = (ThreadPoolExecutor) this.sync;
                try {
                    Context context = (Context) accessibilityNodeInfoCompatLollipop.g;
                    androidx.emoji2.text.q_2 fontRequestEmojiCompatConfig = R0.d_2.h (context);
                    // A missing configuration is thrown so that it takes the same failure path as
                    // any other error.
                    if(fontRequestEmojiCompatConfig == null) {
                        RuntimeException cause = new RuntimeException ("EmojiCompat font provider not available on this device.");
                        throw cause;
                    }
                    androidx.emoji2.text.p_2 impl = (androidx.emoji2.text.p_2) fontRequestEmojiCompatConfig.a;
                    // The executor is assigned while holding that object's monitor.
                    synchronized (impl.i) {
                        impl.k = executor2;
                    }
                    fontRequestEmojiCompatConfig.a.i (new androidx.emoji2.text.k_2 (value, executor2));
                    break;
                } catch (Throwable t) {
                    value.G (t);
                    executor2.shutdown ();
                }
                */
                break;
        }
    }
}
