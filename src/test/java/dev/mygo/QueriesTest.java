/*
 * Drives the app's query and setting calls through AppProcess and checks each reply slot by slot
 * against Robolectric's shadows of the system services. Each test launches the activity first,
 * since the calls read from or act on it. A reply is a WireBuffer read strictly in field order:
 * one skipped or misread field shifts every later assertion. Events sent back to the native side
 * are recorded by NativeApp and decoded with AppProcess.fields.
 */
package dev.mygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowInsetsCompat;

import app.webview.AppContext;
import app.webview.WireBuffer;
import dev.mygo.stub.NativeApp;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class QueriesTest {
    /**
     * Every test compares against the Robolectric application context, which gives the values the
     * app is expected to report.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void appInfoKeepsEachValueInItsSlot() throws Exception {
        MyGoActivity activity = AppProcess.launch().get();
        // The reply fields come back in a fixed order, and each read below consumes exactly one of
        // them.
        WireBuffer info = AppProcess.call(0x01);
        assertEquals("mygo", info.readString());
        assertEquals("1.0", info.readString());
        assertEquals("app.webview", info.readString());
        assertEquals(activity.getFilesDir().getAbsolutePath(), info.readString());
        assertEquals(activity.getCacheDir().getAbsolutePath(), info.readString());
        // The same cache directory fills two consecutive slots, so both reads expect it.
        assertEquals(activity.getCacheDir().getAbsolutePath(), info.readString());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), info.readString());
        // Only the suffix is fixed, because the resources directory sits under a path that varies
        // between runs.
        assertTrue(info.readString().endsWith("files/mygo-resources"));
        assertEquals(List.of("en-US"), info.readStringList());
        assertEquals("en-US", info.readString());
        assertEquals(0, info.readSint64());
        assertEquals(12, info.readSint64());
        assertEquals("Android", info.readString());
        // These two strings are read only to move past them; their values are not checked.
        info.readString();
        info.readString();
        assertFalse(info.readBool());
        assertFalse(info.readBool());
    }

    @Test
    @Config(qualifiers = "night")
    public void timeZoneDisplayScreenAndLog() throws Exception {
        AppProcess.launch();
        // Call 0x02 reports the default time zone's ID and nothing else.
        assertEquals(TimeZone.getDefault().getID(), AppProcess.call(0x02).readString());

        WireBuffer display = AppProcess.call(0x03);
        // The test runs under the night qualifier, and the first display flag reads true.
        assertTrue(display.readBool());
        long rgba = display.readSint64();
        int argb = app().getColor(android.R.color.system_accent1_600);
        // The accent colour comes as ARGB and the reply as RGBA: the low 24 colour bits move up 8
        // and alpha goes to the bottom, so 0xFF336699 becomes 0x336699FF.
        assertEquals(((long) argb & 0xFFFFFF) << 8 | (argb >>> 24), rgba);
        assertFalse(display.readBool());
        assertFalse(display.readBool());
        assertFalse(display.readBool());
        // The font scale is passed through unchanged, so an exact match is required.
        assertEquals(app().getResources().getConfiguration().fontScale, display.readDouble(), 0);

        WireBuffer screen = AppProcess.call(0x05);
        float density = app().getResources().getDisplayMetrics().density;
        // Sizes are in density-independent units, pixels divided by density: 1080 px at density
        // 2.0 gives 540.0.
        assertEquals(app().getResources().getDisplayMetrics().widthPixels / density, screen.readDouble(), 1e-9);
        assertEquals(app().getResources().getDisplayMetrics().heightPixels / density, screen.readDouble(), 1e-9);
        assertEquals(density, screen.readDouble(), 1e-9);

        // The first flag picks the level: true logs at ERROR and false at INFO, both under the
        // "mygo" tag.
        AppProcess.call(0x06, m -> { m.writeBool(true); m.writeString("it broke"); });
        AppProcess.call(0x06, m -> { m.writeBool(false); m.writeString("all fine"); });
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("mygo");
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("it broke", logs.get(0).msg);
        assertEquals(Log.INFO, logs.get(1).type);
    }

    @Test
    public void networkStateAndItsChanges() throws Exception {
        AppProcess.launch();
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // The active network is given only the internet capability, so call 0x38 reports it as
        // connected.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WireBuffer state = AppProcess.call(0x38);
        assertTrue(state.readBool());
        boolean metered = state.readBool();
        assertEquals(cm.isActiveNetworkMetered(), metered);

        // A second 0x39 call must not register another callback; exactly one stays on the
        // ConnectivityManager.
        AppProcess.call(0x39);
        AppProcess.call(0x39);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        // Empty capabilities make the network look disconnected to whatever the callback reads.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // Earlier events are cleared so that index 0 below is the change fired by onLost.
        NativeApp.reset();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        // Kind 16 carries the same two fields as call 0x38: connected, then metered, the latter
        // kept from before.
        WireBuffer change = AppProcess.fields(NativeApp.events(16).get(0));
        assertFalse(change.readBool());
        assertEquals(metered, change.readBool());
    }

    @Test
    public void battery() throws Exception {
        AppProcess.launch();
        shadowOf(app().getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        shadowOf(app().getSystemService(BatteryManager.class)).setIsCharging(true);
        shadowOf(app().getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        WireBuffer battery = AppProcess.call(0x3A);
        // A capacity of 42 is sent as the fraction 0.42, followed by the charging and power-save
        // flags.
        assertEquals(0.42, battery.readDouble(), 1e-9);
        assertTrue(battery.readBool());
        assertTrue(battery.readBool());
    }

    @Test
    public void nightModeWindowStyleOrientationAndScreenOn() throws Exception {
        MyGoActivity activity = AppProcess.launch().get();
        // "dark" sets the application night mode to YES, and "system" (below) to AUTO.
        AppProcess.call(0x04, m -> m.writeString("dark"));
        UiModeManager ui = app().getSystemService(UiModeManager.class);
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(ui).getApplicationNightMode());
        AppProcess.call(0x04, m -> m.writeString("system"));
        assertEquals(UiModeManager.MODE_NIGHT_AUTO, shadowOf(ui).getApplicationNightMode());

        // The mode is the night mode, as in 0x04: "dark" gets light icons, "light" dark ones.
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // The bool written after the mode is not observable through these insets-controller
        // checks.
        AppProcess.call(0x3B, m -> { m.writeString("dark"); m.writeBool(true); });
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
        AppProcess.call(0x3B, m -> { m.writeString("light"); m.writeBool(false); });
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());

        // Each row pairs a bit mask sent to 0x3C with the orientation expected: 1 and 2 are the
        // two portraits and 3 both of them, 4 and 8 the landscapes and 12 both, 5 mixes the axes
        // and gives full-user, while 0 and 16 give unspecified.
        int[][] masks = {
            {0, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED},
            {1, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
            {2, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
            {3, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
            {4, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
            {8, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
            {12, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
            {5, ActivityInfo.SCREEN_ORIENTATION_FULL_USER},
            {16, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED},
        };
        for (int[] mask : masks) {
            AppProcess.call(0x3C, m -> m.writeSint64(mask[0]));
            assertEquals("mask " + mask[0], mask[1], activity.getRequestedOrientation());
        }
        // The orientation is kept for the window style of a later activity.
        AppProcess.call(0x3C, m -> m.writeSint64(4));
        // Clearing the orientation by hand shows that applyWindowStyle restores the value 0x3C
        // last set, not whatever the activity holds.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        AppContext.applyWindowStyle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // 0x37 adds FLAG_KEEP_SCREEN_ON for true and clears it for false.
        AppProcess.call(0x37, m -> m.writeBool(true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AppProcess.call(0x37, m -> m.writeBool(false));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void windowColourTurnsRgbaToArgb() throws Exception {
        AppProcess.launch();
        AppProcess.openWeb(1);
        AppProcess.show(1);
        // The colour arrives as RGBA 0x11223380 and is applied as ARGB 0x80112233, alpha 0x80
        // moving to the top byte.
        AppProcess.call(0x0D, m -> { m.writeSint64(1); m.writeSint64(0x11223380L); });
        assertEquals(0x80112233, ((ColorDrawable) AppContext.windows.get(1L).getTargetView().getBackground()).getColor());
        // The window records the converted ARGB value as its state, not the RGBA value that was
        // sent.
        assertEquals(0x80112233, AppContext.windows.get(1L).state);
    }
}
