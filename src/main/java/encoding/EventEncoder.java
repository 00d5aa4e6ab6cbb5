/*
 * Builds each event as a WireBuffer started by EventChannel.newEvent with its kind and the window
 * handle or call id. Each method then writes its fields in a fixed order and returns the bytes, so
 * the native reader must expect the same order. The remaining static methods are independent
 * helpers: a keystore-held AES key, recursive asset copying, stream copying, quiet closing and
 * clamping.
 */
package encoding;

import android.content.Context;
import android.media.AudioTrack;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.webview.WireBuffer;
import events.EventChannel;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encodes the events that the Java side sends to the native side (a varint kind, then the fields in
 * WireBuffer's format), and holds the few helpers and shared values that go with them.
 */
public final class EventEncoder {
    /** A development copy of libmygoapp, set by a debuggable onCreate before MyGoNative loads. */
    public static String libraryPath;
    /** The audio output started by startAudio. */
    public static AudioTrack audioTrack;

    private EventEncoder() {
    }

    /** 47: a pointer's phase (down/up/move/cancel), tool, position in dp, pressure, buttons and time in seconds. */
    public static byte[] encodePointer(long handle, long pointerId, String phase, String tool, double x, double y,
            double pressure, long buttons, double time) {
        // The pointer id follows the handle; coordinates and pressure are doubles, buttons is a
        // sint64, and time comes last, so a reader consumes them in exactly this order.
        WireBuffer buffer = EventChannel.newEvent(47, handle);
        buffer.writeSint64(pointerId);
        buffer.writeString(phase);
        buffer.writeString(tool);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(pressure);
        buffer.writeSint64(buttons);
        buffer.writeDouble(time);
        return buffer.toByteArray();
    }

    /** 50: text typed or committed, replacing start..end when replace is set. */
    public static byte[] textEvent(long handle, boolean replace, long start, long end, String text) {
        WireBuffer buffer = EventChannel.newEvent(50, handle);
        // Start and end are always written, whatever replace holds, so the layout is the same in
        // both cases.
        buffer.writeBool(replace);
        buffer.writeSint64(start);
        buffer.writeSint64(end);
        buffer.writeString(text);
        return buffer.toByteArray();
    }

    /** 51: the composing text and the cursor within it. */
    public static byte[] composingEvent(long handle, boolean replace, long start, long end, String text,
            long cursorStart, long cursorEnd) {
        WireBuffer buffer = EventChannel.newEvent(51, handle);
        buffer.writeBool(replace);
        buffer.writeSint64(start);
        buffer.writeSint64(end);
        buffer.writeString(text);
        buffer.writeSint64(cursorStart);
        buffer.writeSint64(cursorEnd);
        return buffer.toByteArray();
    }

    /** 55: an editing command such as selectAll, paste, newline or deleteBackward. */
    public static byte[] command(long handle, String command) {
        WireBuffer buffer = EventChannel.newEvent(55, handle);
        buffer.writeString(command);
        return buffer.toByteArray();
    }

    /** 33: a page asks for permissions; the native side answers with a bool. */
    public static byte[] permissionEvent(long handle, List<String> kinds, String origin) {
        WireBuffer buffer = EventChannel.newEvent(33, handle);
        buffer.writeStringList(kinds);
        buffer.writeString(origin);
        return buffer.toByteArray();
    }

    /** 35: a captured window as PNG, or the error. */
    public static byte[] encodeCapture(long callId, byte[] png, String error) {
        // The call id takes the handle's place after the kind; the PNG bytes and the error string
        // are both always written.
        WireBuffer buffer = EventChannel.newEvent(35, callId);
        buffer.writeBytes(png);
        buffer.writeString(error);
        return buffer.toByteArray();
    }

    /** 38: the result of an async script, or its error. */
    public static byte[] encodeAsyncResult(long callId, String value, String error) {
        WireBuffer buffer = EventChannel.newEvent(38, callId);
        buffer.writeString(value);
        buffer.writeString(error);
        return buffer.toByteArray();
    }

    /** 41: the paths or URIs of a file request; an empty list with no error means cancelled. */
    public static byte[] encodeResult(long callId, List<String> paths, String error) {
        WireBuffer buffer = EventChannel.newEvent(41, callId);
        buffer.writeStringList(paths);
        buffer.writeString(error);
        return buffer.toByteArray();
    }

    /** 42: the end of a share or notification request: "" on success, else the error. */
    public static byte[] encodeError(long callId, String error) {
        WireBuffer buffer = EventChannel.newEvent(42, callId);
        buffer.writeString(error);
        return buffer.toByteArray();
    }

    /** A list holding the one value. */
    public static List<String> listOf(String value) {
        // A mutable ArrayList with capacity one is returned, so callers can add to it, unlike a
        // List.of result.
        List<String> list = new ArrayList<>(1);
        list.add(value);
        return list;
    }

    /** The AES key for secrets, created in the Android keystore on first use. */
    public static SecretKey keystoreKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The entry is looked up under the fixed alias mygo.secrets with no protection parameter;
        // an existing secret-key entry is returned, so a key is generated only while none is
        // stored.
        KeyStore.Entry entry = store.getEntry("mygo.secrets", null);
        if (entry instanceof KeyStore.SecretKeyEntry secret) {
            return secret.getSecretKey();
        }
        // Generating through the AndroidKeyStore provider stores the new key under the same alias,
        // so the next call finds it at the lookup above.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to encrypting and decrypting, GCM blocks, no padding and 256 bits;
        // any cipher used with it must match these settings.
        generator.init(new KeyGenParameterSpec.Builder("mygo.secrets",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /** Copies the asset tree at path into dest; a name whose listing has entries is a folder. */
    public static void extractResources(Context context, String path, File dest) throws IOException {
        String[] names = context.getAssets().list(path);
        // A path whose listing is non-empty is treated as a folder: dest is created, and each
        // entry is copied recursively, with names joined by a slash.
        if (names != null && names.length > 0) {
            dest.mkdirs();
            for (String name : names) {
                extractResources(context, path + "/" + name, new File(dest, name));
            }
            return;
        }
        // Otherwise the path is opened as a file; its parent folders are created first so that
        // FileOutputStream can create dest.
        dest.getParentFile().mkdirs();
        // Try-with-resources closes both streams even when the copy throws.
        try (InputStream in = context.getAssets().open(path); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1, then returns the byte count; neither stream is
     * closed or flushed. For example, 20000 bytes arrive as reads of 8192, 8192 and 3616 when each
     * read fills the buffer, for a total of 20000.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        long total = 0;
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /** Closes c; a failure to close is added to the cause that is already being thrown. */
    public static void closeSuppressed(Closeable c, Throwable cause) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable closing) {
            // With no cause to attach it to, a close failure is dropped; Throwable is caught, so
            // errors during close are absorbed too.
            if (cause != null) {
                cause.addSuppressed(closing);
            }
        }
    }

    /**
     * Limits value to [min, max]: clamp(15, 0, 10) is 10 and clamp(-3, 0, 10) is 0. If min exceeds
     * max, min wins, because the outer max is applied last.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
