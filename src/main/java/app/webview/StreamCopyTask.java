/*
 * Runnable that copies the local file at path into the content URI source and reports on the event
 * channel. On success it posts a result for requestId with a list holding the URI string and empty
 * error text. On any Exception it posts an empty list and the exception's text. Opening the output
 * has its own catch, so a failure there never opens the file.
 */
package app.webview;

import android.net.Uri;
import android.os.Looper;

import kotlin.collections.CollectionsKt;
import events.EventChannel;
import kotlin.jvm.internal.Intrinsics;
import encoding.EventEncoder;


import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public final class StreamCopyTask implements Runnable {
    public final String path;
    public final long requestId;
    public final Uri source;

    public StreamCopyTask(Uri source2, long requestId, String path) {
        this.source = source2;
        this.requestId = requestId;
        this.path = path;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Uri source2 = this.source;
        long requestId2 = this.requestId;
        String path2 = this.path;
        OutputStream output;
        try {
            // openOutputStream can return null; checkNotNull turns that into an exception that is
            // reported like any other open failure.
            output = AppContext.app.getContentResolver().openOutputStream(source2);
            Intrinsics.checkNotNull(output);
        } catch (Exception e) {
            byte[] event = EventEncoder.encodeResult(requestId2, CollectionsKt.emptyList(), e.toString());
            EventChannel.post(Looper.myLooper(), event);
            return;
        }
        try {
            // Copies the file into the output; both streams are closed, a failure while closing is kept as suppressed
            try {
                FileInputStream fileInputStream = new FileInputStream(new File(path2));
                try {
                    EventEncoder.copy(fileInputStream, output);
                } catch (Throwable cause) {
                    EventEncoder.closeSuppressed(fileInputStream, cause);
                    throw cause;
                }
                // The input is closed before the output, and each close failure propagates to the
                // outer catch.
                fileInputStream.close();
            } catch (Throwable cause) {
                EventEncoder.closeSuppressed(output, cause);
                throw cause;
            }
            // The output is closed before success is posted, so a failure while flushing on close
            // is reported as an error, not as success.
            output.close();
            EventChannel.post(Looper.myLooper(), EventEncoder.encodeResult(requestId2, EventEncoder.listOf(source2.toString()), ""));
        } catch (Exception e) {
            // Only Exceptions are reported; a rethrown Throwable that is not an Exception leaves
            // run uncaught.
            byte[] event = EventEncoder.encodeResult(requestId2, CollectionsKt.emptyList(), e.toString());
            EventChannel.post(Looper.myLooper(), event);
        }
    }
}
