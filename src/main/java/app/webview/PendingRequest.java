/*
 * Bundles a request's status, headers and body stream with a one-shot latch signalling they are
 * ready.
 */
package app.webview;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public final class PendingRequest {
    public final CountDownLatch ready = new CountDownLatch(1);
    public int status = 200;
    public final HashMap<String, String> headers = new HashMap<>();
    public final ByteQueueInputStream stream = new ByteQueueInputStream();
}
