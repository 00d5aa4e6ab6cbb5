/*
 * Turns a queue of byte chunks into one blocking InputStream. Both read methods call fillBuffer
 * first. It swaps in the next chunk from chunks once current is used up and resets readPos. After
 * an empty chunk arrives, eof stays set, so later reads return -1 without waiting again.
 */
package app.webview;

import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

public final class ByteQueueInputStream extends InputStream {
    /**
     * Once true, fillBuffer returns false without calling take, so reads after the end never
     * block.
     */
    public boolean eof;
    /**
     * Index of the next unread byte in current; a value equal to current.length means current is
     * used up.
     */
    public int readPos;
    /**
     * Starts empty so the first read goes straight to the queue.
     */
    public byte[] current = new byte[0];
    /**
     * Nothing in this class adds to the queue.
     */
    public final LinkedBlockingQueue chunks = new LinkedBlockingQueue();

    // Blocks until a chunk is available; an empty chunk marks the end of the stream
    public final boolean fillBuffer() {
        try {
            while (this.readPos >= this.current.length) {
                if (this.eof) {
                    return false;
                }
                byte[] take = (byte[]) this.chunks.take();
                Intrinsics.checkNotNullExpressionValue(take, "take(...)");
                this.current = take;
                this.readPos = 0;
                if (take.length == 0) {
                    this.eof = true;
                    return false;
                }
            }
            return true;
        } catch (InterruptedException e) {
            // sneakyThrow rethrows the checked InterruptedException unchanged even though neither
            // read method declares it.
            throw sneakyThrow(e);
        }
    }

    @Override // java.io.InputStream
    public final int read() {
        if (fillBuffer()) {
            byte[] buffer = this.current;
            int pos = this.readPos;
            this.readPos = pos + 1;
            // Masking with 255 maps the signed byte into 0 to 255, so byte -1 becomes 255 and -1
            // is left to mean end of stream.
            return buffer[pos] & 255;
        }
        return -1;
    }

    @Override // java.io.InputStream
    public final int read(byte[] b, int offset, int length) {
        Intrinsics.checkNotNullParameter(b, "b");
        if (length == 0) {
            return 0;
        }
        if (!fillBuffer()) {
            return -1;
        }
        // Copies at most what is left of the current chunk, so one call never spans two chunks:
        // with 10 bytes left and length 64 it returns 10.
        int min = Math.min(length, this.current.length - this.readPos);
        System.arraycopy(this.current, this.readPos, b, offset, min);
        this.readPos += min;
        return min;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
