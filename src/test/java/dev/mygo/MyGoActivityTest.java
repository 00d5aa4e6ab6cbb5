/*
 * Robolectric tests that launch MyGoActivity through AppProcess and check what the activity sends
 * to the native side. NativeApp counts starts and records each event as a kind with its encoded
 * bytes. Each test drives the activity through its controller, a broadcast or the back dispatcher.
 * It then reads events with NativeApp.events(kind) and decodes their fields with
 * AppProcess.fields. NativeApp.reset clears the record, so later assertions see only what the step
 * under test sent. AppProcess.idle is called after broadcasts and back presses, before their
 * events are read.
 */
package dev.mygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.WindowInsets;

import app.webview.AppContext;
import app.webview.WireBuffer;
import dev.mygo.stub.NativeApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyGoActivityTest {
    @Test
    public void launchExtractsTheResourcesStartsTheAppAndReportsTheResume() throws Exception {
        ActivityController<MyGoActivity> controller = AppProcess.launch();
        MyGoActivity activity = controller.get();

        // Launching starts the native app exactly once.
        assertEquals(1, NativeApp.starts());
        // Resources are extracted under mygo-resources in the files dir; the .version file is the
        // stamp that the next test compares on relaunch.
        File resources = new File(activity.getFilesDir(), "mygo-resources");
        assertTrue(new File(resources, "README.txt").isFile());
        assertTrue(new File(resources, "fonts/fonts.conf").isFile());
        assertTrue(new File(resources, ".version").isFile());
        // AppContext.root must be the content view's first child: the insets and window tests
        // dispatch to it and count its children.
        assertEquals(AppContext.root, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // The resume: 3 (not stopped) straight to native, then 2 (visible).
        List<byte[]> resume = NativeApp.events(3);
        // Launch sends exactly one kind 3 event, and its bool is false.
        assertEquals(1, resume.size());
        assertFalse(AppProcess.fields(resume.get(0)).readBool());
        List<Integer> kinds = NativeApp.kinds();
        // Comparing first positions holds the order: kind 3 is recorded before kind 2.
        assertTrue(kinds.indexOf(3) < kinds.indexOf(2));
        assertTrue(AppProcess.fields(NativeApp.events(2).get(0)).readBool());
    }

    @Test
    public void theStampSkipsAnExtractionOfTheSameInstall() throws Exception {
        // The first launch extracts the resources and writes the stamp; a file dropped in the
        // folder afterwards shows whether a later launch wipes the folder.
        File resources = new File(AppProcess.launch().get().getFilesDir(), "mygo-resources");
        File extra = new File(resources, "left-by-the-app");
        Files.writeString(extra.toPath(), "x");

        // A relaunch with the same stamp skips extraction, so the extra file survives; starts
        // still reads 1.
        AppProcess.launch();
        assertEquals(1, NativeApp.starts());
        assertTrue(extra.exists());

        // Any other text in .version counts as a different install: the next launch clears the
        // folder, which removes the extra file, and extracts again.
        Files.writeString(new File(resources, ".version").toPath(), "an older install");
        AppProcess.launch();
        assertEquals(1, NativeApp.starts());
        assertFalse(extra.exists());
        assertTrue(new File(resources, "README.txt").isFile());
    }

    @Test
    public void insetsReachTheWindowsThroughTheRootListener() throws Exception {
        AppProcess.launch();
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), android.graphics.Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, 300))
                .build();
        // Dispatching on root goes through the listener set on it: the status bar's 24 becomes
        // AppContext.insets.top and the ime's 300 becomes defaultInsets.bottom.
        AppContext.root.dispatchApplyWindowInsets(insets);
        assertEquals(24, AppContext.insets.top);
        assertEquals(300, AppContext.defaultInsets.bottom);
    }

    @Test
    public void lifecycleEventsReachTheNativeSide() throws Exception {
        ActivityController<MyGoActivity> controller = AppProcess.launch();
        // Reset after launch, so only pause and stop are counted.
        NativeApp.reset();
        controller.pause().stop();
        assertEquals(Arrays.asList(2, 3), NativeApp.kinds());
        // Pause sends kind 2 with false, and stop sends kind 3 with true.
        assertFalse(AppProcess.fields(NativeApp.events(2).get(0)).readBool());
        assertTrue(AppProcess.fields(NativeApp.events(3).get(0)).readBool());

        NativeApp.reset();
        MyGoActivity activity = controller.get();
        activity.onLowMemory();
        // Of these levels, 5, 20 and 40 send nothing.
        for (int level : new int[] {5, 10, 15, 20, 40, 60, 80}) {
            activity.onTrimMemory(level);
        }
        // Low memory, then the levels 10, 15, 60 and 80.
        assertEquals(Arrays.asList(8, 8, 8, 8, 8), NativeApp.kinds());
    }

    @Test
    public void configurationChangesAreDiffed() throws Exception {
        ActivityController<MyGoActivity> controller = AppProcess.launch();
        // A copy of the current configuration; each change below edits it further, so every step
        // differs from the last applied one in a single field.
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());

        NativeApp.reset();
        config.fontScale = 1.5f;
        controller.configurationChange(config);
        assertEquals(Arrays.asList(4), NativeApp.kinds());

        NativeApp.reset();
        // The config still holds fontScale 1.5, but only kind 5 is sent, which shows the change is
        // diffed against the previous configuration.
        config.setLocale(Locale.GERMANY);
        controller.configurationChange(config);
        assertEquals(Arrays.asList(5), NativeApp.kinds());

        NativeApp.reset();
        // An orientation change alone sends no event.
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        assertEquals(Arrays.asList(), NativeApp.kinds());
    }

    @Test
    public void aTimeZoneChangeSendsTheNewZone() throws Exception {
        AppProcess.launch();
        NativeApp.reset();
        // Both the JVM default and the user.timezone property are set to the new zone before the
        // broadcast.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        System.setProperty("user.timezone", "Asia/Tokyo");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        AppProcess.idle();
        assertEquals(1, NativeApp.events(6).size());
        // Kind 6 carries the zone id as a string.
        assertEquals(TimeZone.getDefault().getID(), AppProcess.fields(NativeApp.events(6).get(0)).readString());
    }

    @Test
    public void backPopsAPageAndOtherwiseLeavesTheActivity() throws Exception {
        MyGoActivity activity = AppProcess.launch().get();
        // An empty result means the window opened; anything else is an error message, as the
        // missing-view case in NativeTest shows.
        assertEquals("", AppProcess.openWeb(1));
        AppProcess.show(1);
        // A single root page enables no back callback, so back would go to the system.
        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());

        assertEquals("", AppProcess.openWeb(2));
        AppProcess.push(1, 2, "Two");
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
        NativeApp.reset();
        // Back pops the top page: kind 22 carries the popped window id 2, the callback turns off
        // again and the activity stays open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppProcess.idle();
        assertEquals(2, AppProcess.fields(NativeApp.events(22).get(0)).readSint64());
        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
        assertFalse(activity.isFinishing());

        // A focused text input pushed deep in window 1's stack takes back, until window 4 is shown
        // on a later root child: then 4 is the topmost window, and it has nothing to go back to.
        assertEquals("", AppProcess.open(3, true, 0, "", "", List.of()));
        AppProcess.push(1, 3, "Three");
        AppProcess.call(0x4E, m -> { m.writeSint64(3); m.writeBool(true); });
        assertEquals("", AppProcess.openWeb(4));
        AppProcess.show(4);
        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());

        // With no enabled callback, back falls through to the default handling and finishes the
        // activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void intentsPostNotificationTapsAndLinks() throws Exception {
        Intent tap = new Intent(Intent.ACTION_MAIN).putExtra("mygo.notification", "chat-7");
        ActivityController<MyGoActivity> controller = AppProcess.launch(tap);
        // The notification extra is posted as kind 43 with its string and then removed from the
        // intent.
        assertEquals(1, NativeApp.events(43).size());
        assertEquals("chat-7", AppProcess.fields(NativeApp.events(43).get(0)).readString());
        assertNull(controller.get().getIntent().getStringExtra("mygo.notification"));

        // Handling the same intent again posts nothing.
        MyGoActivity.handleIntent(controller.get().getIntent());
        assertEquals(1, NativeApp.events(43).size());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open/item?id=3"));
        // newIntent replaces the activity's intent, and a VIEW link's URI is sent as a one-item
        // string list in kind 7.
        controller.newIntent(link);
        assertEquals(link, controller.get().getIntent());
        WireBuffer uris = AppProcess.fields(NativeApp.events(7).get(0));
        assertEquals(Arrays.asList("myapp://open/item?id=3"), uris.readStringList());

        NativeApp.reset();
        // An EDIT intent and a null intent post nothing, and the EDIT data stays on the activity's
        // intent.
        controller.newIntent(new Intent(Intent.ACTION_EDIT, Uri.parse("myapp://edit")));
        MyGoActivity.handleIntent(null);
        assertEquals(Arrays.asList(), NativeApp.kinds());
        assertNotNull(controller.get().getIntent().getData());
    }
}
