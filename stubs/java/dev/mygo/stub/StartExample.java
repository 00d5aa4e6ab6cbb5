/*
 * Polls up to 500 times at 10 ms, about five seconds, idling the main looper so posted start work
 * runs; then it reads the app-info reply strictly in sequence, so one reordered field shifts every
 * later value.
 */
package dev.mygo.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.webview.WireBuffer;
import dev.mygo.Host;
import dev.mygo.MyGoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: launches MyGoActivity under Robolectric with the native app's stand-in,
 * waits for the native start, does the native app's part with Host.call 0x01 (app info, printed
 * decoded), then prints every event that the native side received. Run it with
 * {@code mvn -B test -Dtest=StartExample} (surefire's own patterns leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws InterruptedException {
        NativeApp.reset();
        KeystoreStandIn.install();
        Robolectric.buildActivity(MyGoActivity.class).setup();
        for (int i = 0; i < 500 && NativeApp.starts() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("native app started: " + (NativeApp.starts() > 0));

        WireBuffer info = new WireBuffer(Host.call(new byte[] {0x01}));
        String[] names = {"name", "version", "package", "files", "cache", "temp", "external", "resources"};
        System.out.println("app info (Host.call 0x01):");
        for (String name : names) {
            System.out.println("  " + name + ": " + info.readString());
        }
        System.out.println("  locales: " + info.readStringList());
        System.out.println("  locale: " + info.readString());
        System.out.println("  first day of week: " + info.readSint64());
        System.out.println("  hour cycle: " + info.readSint64());
        System.out.println("  os: " + info.readString() + " " + info.readString());
        System.out.println("  model: " + info.readString());
        System.out.println("  ready: " + info.readBool() + ", background: " + info.readBool());

        System.out.println("events the native side received:");
        for (byte[] event : NativeApp.events()) {
            StringBuilder hex = new StringBuilder();
            for (byte b : event) {
                hex.append(String.format(" %02x", b));
            }
            System.out.println("  kind " + new WireBuffer(event).readVarint() + ":" + hex);
        }
    }
}
