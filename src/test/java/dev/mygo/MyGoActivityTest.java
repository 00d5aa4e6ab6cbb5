package dev.mygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dev.mygo.stub.NativeApp;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyGoActivityTest {
    @Before
    public void reset() {
        NativeApp.reset();
    }

    /** Runs the main looper until the native app was started, as the extraction thread posts it. */
    static void awaitStart() throws InterruptedException {
        for (int i = 0; i < 500 && NativeApp.starts() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launchExtractsTheResourcesStartsTheAppAndReportsTheResume() throws Exception {
        ActivityController<MyGoActivity> controller = Robolectric.buildActivity(MyGoActivity.class).setup();
        awaitStart();

        assertEquals(1, NativeApp.starts());
        File resources = new File(controller.get().getFilesDir(), "mygo-resources");
        assertTrue(new File(resources, "README.txt").isFile());
        assertTrue(new File(resources, "fonts/fonts.conf").isFile());
        assertTrue(new File(resources, ".version").isFile());
        List<byte[]> resume = NativeApp.events(3);
        assertEquals(1, resume.size());
        assertEquals(0, resume.get(0)[1]);
        List<Integer> kinds = NativeApp.kinds();
        assertTrue(kinds.indexOf(3) < kinds.indexOf(2));
        assertEquals(1, NativeApp.events(2).get(0)[1]);
    }
}
