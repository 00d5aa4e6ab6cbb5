/*
 * Copies whatever EventEncoder.extractResources writes for "resources" into a "mygo-resources"
 * folder under the app's files directory, then hands that folder's absolute path to the main
 * thread. A ".version" marker inside the folder stores a stamp built from the package's version
 * code and last update time. When the stored stamp matches, the copy is skipped. Otherwise the
 * folder is wiped, refilled and stamped again. Mode 1 instead queues a mode-2 instance on its own
 * executor.
 */
package app.webview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

// profileinstaller's ProfileInstaller writes the app's profile itself (mode 2).
/*
import bridge.PluginHolder;
import bridge.PluginRegistrar;
import config.PluginConfig;
*/
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;
import encoding.EventEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ResourceExtractor implements Runnable {
    /**
     * Selects the branch of run: 0 extracts, 1 starts a mode-2 instance on a new executor.
     */
    public final int mode;
    public final Context context;

    public ResourceExtractor(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            switch(this.mode) {
                case 0 :
                    Context context = this.context;
                    Intrinsics.checkNotNull(context);
                    File destination = new File(context.getFilesDir(), "mygo-resources");
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    File marker = new File(destination, ".version");
                    // Changes when either the version code or the last update time changes, so an
                    // update that keeps the version code still forces a fresh copy; e.g. version
                    // code 42 with update time 1000 gives "42-1000".
                    String stamp = info.getLongVersionCode() + "-" + info.lastUpdateTime;
                    // Skip extraction when the stored stamp matches the installed package.
                    if (marker.exists()) {
                        Charset charset = Charsets.UTF_8;
                        Intrinsics.checkNotNullParameter(charset, "charset");
                        InputStreamReader reader = new InputStreamReader(new FileInputStream(marker), charset);
                        boolean sameVersion;
                        try {
                            StringWriter writer = new StringWriter();
                            char[] buffer = new char[8192];
                            // Reads the whole marker in 8192-char chunks until read returns -1;
                            // the match must be exact, so any extra character such as a trailing
                            // newline forces re-extraction.
                            for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                                writer.write(buffer, 0, read);
                            }
                            String content = writer.toString();
                            Intrinsics.checkNotNullExpressionValue(content, "toString(...)");
                            sameVersion = content.equals(stamp);
                        } catch (Throwable error) {
                            // On a read failure the reader and the error go to
                            // EventEncoder.closeSuppressed before the error propagates; on success
                            // the reader is closed below.
                            try {
                                throw error;
                            } finally {
                                EventEncoder.closeSuppressed(reader, error);
                            }
                        }
                        reader.close();
                        if (sameVersion) {
                            String result = destination.getAbsolutePath();
                            Intrinsics.checkNotNullExpressionValue(result, "getAbsolutePath(...)");
                            // Delivers the path on the main looper through a kind-4
                            // DeferredAction, the same hand-off used after a fresh extraction.
                            new Handler(Looper.getMainLooper()).post(new DeferredAction(4, result));
                            return;
                        }
                    }
                    // Clear the old contents; every file is tried even after a failure.
                    boolean clean = true;
                    // walkBottomUp yields children before their directory, so each directory is
                    // already emptied when its own delete runs; the folder itself and the old
                    // marker are deleted too.
                    java.util.Iterator fileIterator = FilesKt.walkBottomUp(destination).iterator();
                    while (fileIterator.hasNext()) {
                        File file = (File) fileIterator.next();
                        if ((!file.delete() && file.exists()) || !clean) {
                            clean = false;
                        }
                    }
                    // Recreates the folder the walk just removed, since extraction writes into it.
                    destination.mkdirs();
                    EventEncoder.extractResources(context, "resources", destination);
                    Charset charset = Charsets.UTF_8;
                    Intrinsics.checkNotNullParameter(stamp, "text");
                    Intrinsics.checkNotNullParameter(charset, "charset");
                    // The stamp is written only after extraction returns, so if extraction throws,
                    // the deleted marker stays absent and the next run copies again.
                    FileOutputStream out = new FileOutputStream(marker);
                    try {
                        out.write(stamp.getBytes(charset));
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } finally {
                            EventEncoder.closeSuppressed(out, error);
                        }
                    }
                    out.close();
                    String result = destination.getAbsolutePath();
                    Intrinsics.checkNotNullExpressionValue(result, "getAbsolutePath(...)");
                    new Handler(Looper.getMainLooper()).post(new DeferredAction(4, result));
                    return;
                case 1 :
                    // Core size 0, at most one thread and an unbounded queue, so the executor runs
                    // the task on a single worker.
                    new ThreadPoolExecutor(
                                    0,
                                    1,
                                    0L,
                                    TimeUnit.MILLISECONDS,
                                    new LinkedBlockingQueue())
                            .execute(new ResourceExtractor(this.context, 2));
                    return;
                default :
                    // profileinstaller's ProfileInstaller writes the app's profile itself.
                    /*
                    PluginHolder msg = new PluginHolder();
                    PluginConfig registry = PluginRegistrar.config;
                    Context compCtx = this.context;
                    PluginRegistrar.register(compCtx, msg, registry, false);
                    */
            }
        } catch (Throwable thrown) {
            // Rethrows unchanged, including checked exceptions such as a failed package lookup,
            // which run cannot declare.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
