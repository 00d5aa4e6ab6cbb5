package dev.mygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.view.HapticFeedbackConstants;

import app.webview.AppContext;
import app.webview.WireBuffer;
import dev.mygo.stub.KeystoreStandIn;
import dev.mygo.stub.NativeApp;
import encoding.EventEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static String write(String service, String account, byte[] secret) {
        return AppProcess.call(0x32, m -> { m.writeString(service); m.writeString(account); m.writeBytes(secret); }).readString();
    }

    private static WireBuffer read(String service, String account) {
        return AppProcess.call(0x31, m -> { m.writeString(service); m.writeString(account); });
    }

    @Test
    public void secretsRoundTripPerAccountAndAreDeleted() throws Exception {
        KeystoreStandIn.install();
        AppProcess.launch();
        assertEquals("", write("mail", "ann", new byte[] {1, 2, 3}));
        assertEquals("", write("mail", "bob", new byte[] {4, 5}));

        WireBuffer ann = read("mail", "ann");
        assertArrayEquals(new byte[] {1, 2, 3}, ann.readBytes());
        assertTrue(ann.readBool());
        assertEquals("", ann.readString());
        WireBuffer bob = read("mail", "bob");
        assertArrayEquals(new byte[] {4, 5}, bob.readBytes());

        // Stored encrypted: IV and ciphertext, not the secret.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("mygo.secrets", Context.MODE_PRIVATE)
                .getString("mail\u0000ann", null);
        assertEquals(12 + 3 + 16, android.util.Base64.decode(stored, android.util.Base64.NO_WRAP).length);

        assertEquals("", AppProcess.call(0x33, m -> { m.writeString("mail"); m.writeString("ann"); }).readString());
        WireBuffer miss = read("mail", "ann");
        assertEquals(0, miss.readBytes().length);
        assertFalse(miss.readBool());
        assertEquals("", miss.readString());
        assertTrue(read("mail", "bob").readBytes().length == 2);
    }

    @Test
    public void aSecretThatFailsToDecryptIsAnError() throws Exception {
        KeystoreStandIn.install();
        AppProcess.launch();
        write("mail", "ann", new byte[] {1});
        // A new key, as after a reinstall: the stored value no longer decrypts.
        KeystoreStandIn.install();
        WireBuffer failed = read("mail", "ann");
        failed.readBytes();
        assertFalse(failed.readBool());
        assertTrue(failed.readString().startsWith("mygo: keystore: "));
    }

    private static void notify(long callId, String tag, boolean silent) {
        AppProcess.call(0x34, m -> {
            m.writeSint64(callId);
            m.writeString(tag);
            m.writeString("Title " + tag);
            m.writeString("Text");
            m.writeString("Sub");
            m.writeString("group");
            m.writeBool(silent);
        });
    }

    @Test
    public void notificationsWaitForThePermission() throws Exception {
        ActivityController<MyGoActivity> controller = AppProcess.launch();
        MyGoActivity activity = controller.get();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        notify(1, "a", false);
        notify(2, "b", true);
        assertEquals(28026, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, shadowOf(nm).size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(28026, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
        assertEquals(2, shadowOf(nm).size());
        Notification a = shadowOf(nm).getNotification("a", 0);
        assertEquals("mygo", a.getChannelId());
        assertEquals("mygo.silent", shadowOf(nm).getNotification("b", 0).getChannelId());
        assertEquals("Title a", a.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(a.contentIntent).getSavedIntent();
        assertEquals("a", open.getStringExtra("mygo.notification"));
        assertEquals(2, NativeApp.events(42).size());
        WireBuffer done = AppProcess.fields(NativeApp.events(42).get(0));
        assertEquals(1, done.readSint64());
        assertEquals("", done.readString());

        // The same tag replaces the notification; 0x35 cancels one, 0x36 all.
        notify(3, "a", false);
        assertEquals(2, shadowOf(nm).size());
        AppProcess.call(0x35, m -> m.writeString("a"));
        assertNull(shadowOf(nm).getNotification("a", 0));
        AppProcess.call(0x36);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void refusedNotificationsAreAnswered() throws Exception {
        ActivityController<MyGoActivity> controller = AppProcess.launch();
        notify(5, "a", false);
        notify(6, "b", false);
        controller.get().onRequestPermissionsResult(28026, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {-1});
        assertEquals(2, NativeApp.events(42).size());
        WireBuffer refused = AppProcess.fields(NativeApp.events(42).get(1));
        assertEquals(6, refused.readSint64());
        assertEquals("mygo: notifications are not allowed", refused.readString());

        // With no activity the answer comes at once.
        controller.pause().stop().destroy();
        NativeApp.reset();
        notify(7, "c", false);
        WireBuffer atOnce = AppProcess.fields(NativeApp.events(42).get(0));
        assertEquals(7, atOnce.readSint64());
        assertEquals("mygo: notifications are not allowed", atOnce.readString());
    }

    @Test
    public void audioStartsWritesAndStops() throws Exception {
        AppProcess.launch();
        assertEquals("", AppProcess.call(0x44, m -> { m.writeSint64(48000); m.writeSint64(20); }).readString());
        AudioTrack track = EventEncoder.audioTrack;
        assertEquals(48000, track.getSampleRate());
        assertEquals(2, track.getChannelCount());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        ByteBuffer samples = ByteBuffer.allocate(4 * 4 + 3).order(ByteOrder.LITTLE_ENDIAN);
        samples.putFloat(0.5f).putFloat(-0.5f).putFloat(0.25f).putFloat(-0.25f);
        assertEquals("", AppProcess.call(0x45, m -> m.writeBytes(samples.array())).readString());

        AppProcess.call(0x46);
        assertNull(EventEncoder.audioTrack);
        assertEquals("audio: closed", AppProcess.call(0x45, m -> m.writeBytes(samples.array())).readString());
    }

    @Test
    public void hapticsGoToTheTopWindowOrTheRoot() throws Exception {
        AppProcess.launch();
        AppProcess.call(0x47, m -> m.writeString("heavy"));
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(AppContext.root).lastHapticFeedbackPerformed());
        AppProcess.openWeb(1);
        AppProcess.show(1);
        AppProcess.call(0x47, m -> m.writeString("success"));
        assertEquals(HapticFeedbackConstants.CONFIRM,
                shadowOf(AppContext.windows.get(1L).getTargetView()).lastHapticFeedbackPerformed());
    }
}
