/*
 * Robolectric tests that drive the activity through numbered host calls sent with AppProcess.call,
 * then check two things: the Android side effects (dialogs, popup menus, started intents,
 * clipboard contents) and the events the NativeApp stub recorded in reply. Each case follows the
 * same order. It sends a call, idles the main looper when the answer is posted rather than sent at
 * once, and decodes the recorded event with AppProcess.fields. NativeApp.reset clears the recorded
 * events between cases, so that index 0 and list equality refer only to the latest call.
 */
package dev.mygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import app.webview.WireBuffer;
import dev.mygo.stub.NativeApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class DialogsAndFilesTest {
    /**
     * Writes the dialog request fields in the fixed order the host reads them: call id, an empty
     * string, title, message, detail, button labels, then the default and cancel button indexes.
     */
    private static void dialog(long callId, String title, String message, String detail, List<String> buttons, long defaultIndex, long cancelIndex) {
        AppProcess.call(0x2B, m -> {
            m.writeSint64(callId);
            m.writeString("");
            m.writeString(title);
            m.writeString(message);
            m.writeString(detail);
            m.writeStringList(buttons);
            m.writeSint64(defaultIndex);
            m.writeSint64(cancelIndex);
        });
    }

    /**
     * Reads every recorded event of the given kind, skips its first field (the call id) and
     * collects the second, which is the answer value, so a list of one entry proves exactly one
     * answer.
     */
    private static List<Long> answers(int kind) {
        List<Long> out = new ArrayList<>();
        for (byte[] event : NativeApp.events(kind)) {
            WireBuffer fields = AppProcess.fields(event);
            fields.readSint64();
            out.add(fields.readSint64());
        }
        return out;
    }

    /** Waits for the events that a worker thread sends. */
    private static List<byte[]> await(int kind) throws InterruptedException {
        // Polls for at most 300 rounds of 10 ms, about three seconds, and may still return an
        // empty list, in which case a caller's get(0) fails.
        for (int i = 0; i < 300 && NativeApp.events(kind).isEmpty(); i++) {
            Thread.sleep(10);
        }
        return NativeApp.events(kind);
    }

    private static Uri shared(File file) {
        // The authority must match the one the app's provider registers; the clipboard test checks
        // that pasted images use the same one.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "app.webview.mygo.files", file);
    }

    @Test
    public void dialogsOrderTheirButtonsAndAnswerOnce() throws Exception {
        AppProcess.launch();
        // With buttons Cancel, Keep, Delete, default index 2 and cancel index 0, the default
        // becomes the positive button, the cancel index the negative one, and the remaining label
        // the neutral one.
        dialog(4, "Delete?", "The file goes.", "It can't come back.", List.of("Cancel", "Keep", "Delete"), 2, 0);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(shown).getTitle());
        assertEquals("The file goes.\n\nIt can't come back.", shadowOf(shown).getMessage());
        assertEquals("Delete", shown.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Keep", shown.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals("Cancel", shown.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Clicking Keep answers its index in the button list, 1; the cancel that follows must add
        // no second answer, which the single-entry list confirms.
        shown.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppProcess.idle();
        shown.cancel();
        AppProcess.idle();
        assertEquals(List.of(1L), answers(40));

        // Without a title the message is the title and the detail the message; cancel answers the cancel index.
        NativeApp.reset();
        dialog(5, "", "Saved", "All done", List.of("OK", "Undo"), 0, 1);
        shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(shown).getTitle());
        assertEquals("All done", shadowOf(shown).getMessage());
        shown.cancel();
        AppProcess.idle();
        // Cancelling answers the cancel index given in the request, 1, not the index of a clicked
        // button.
        assertEquals(List.of(1L), answers(40));

        // More than three buttons become a list.
        NativeApp.reset();
        dialog(6, "Pick", "", "", List.of("a", "b", "c", "d"), 0, 3);
        shown = ShadowAlertDialog.getLatestAlertDialog();
        // The item answer is its position in the list, so clicking item 2 answers 2.
        assertEquals(4, shadowOf(shown).getItems().length);
        shadowOf(shown).clickOnItem(2);
        AppProcess.idle();
        assertEquals(List.of(2L), answers(40));
    }

    @Test
    public void withoutAnActivityADialogAndAMenuAnswerAtOnce() throws Exception {
        ActivityController<MyGoActivity> controller = AppProcess.launch();
        // Once the activity is destroyed there is nothing to show UI on, so the answers below
        // arrive without any looper idling.
        controller.pause().stop().destroy();
        NativeApp.reset();
        dialog(7, "t", "m", "", List.of("OK", "No"), 0, 1);
        // The dialog answers its cancel index, 1.
        assertEquals(List.of(1L), answers(40));
        AppProcess.call(0x41, m -> { m.writeSint64(1); m.writeSint64(8); m.writeDouble(1); m.writeDouble(1); m.writeBytes(new byte[0]); });
        // The menu call answers tag 0, the same value a dismissed menu gives.
        assertEquals(List.of(0L), answers(18));
    }

    private static byte[] menuItems() {
        WireBuffer items = new WireBuffer();
        // Each row is a tag, a title, an enabled flag and a checked flag; the row with tag 0 and
        // an empty title does not become a menu item, which is why the popup shows three.
        Object[][] rows = {{11L, "Copy", true, false}, {12L, "Paste", false, false}, {0L, "", true, false}, {13L, "Bold", true, true}};
        for (Object[] row : rows) {
            items.writeSint64((Long) row[0]);
            items.writeString((String) row[1]);
            items.writeBool((Boolean) row[2]);
            items.writeBool((Boolean) row[3]);
        }
        return items.toByteArray();
    }

    @Test
    public void contextMenusAnswerThePickedTag() throws Exception {
        AppProcess.launch();
        AppProcess.openWeb(1);
        AppProcess.show(1);
        // Fields are window id 1, call id 8, the anchor point (10, 20) and the encoded items.
        AppProcess.call(0x41, m -> { m.writeSint64(1); m.writeSint64(8); m.writeDouble(10); m.writeDouble(20); m.writeBytes(menuItems()); });
        AppProcess.idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertEquals(3, menu.size());
        assertFalse(menu.findItem(12).isEnabled());
        assertTrue(menu.findItem(13).isChecked());
        // The checked item is placed in group 1.
        assertEquals(1, menu.findItem(13).getGroupId());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(13));
        // Dismissing after a click must not add a second answer.
        popup.dismiss();
        assertEquals(List.of(13L), answers(18));

        NativeApp.reset();
        AppProcess.call(0x41, m -> { m.writeSint64(1); m.writeSint64(9); m.writeDouble(10); m.writeDouble(20); m.writeBytes(menuItems()); });
        AppProcess.idle();
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        // A menu dismissed without a pick answers tag 0.
        assertEquals(List.of(0L), answers(18));
    }

    @Test
    public void pickedFilesAreCopiedIntoTheCache() throws Exception {
        MyGoActivity activity = AppProcess.launch().get();
        File a = new File(activity.getFilesDir(), "a.txt");
        File b = new File(activity.getFilesDir(), "b.txt");
        Files.writeString(a.toPath(), "alpha");
        Files.writeString(b.toPath(), "beta");

        // Fields are call id 3, a directory flag (false here), a multiple-selection flag and file
        // extensions; the extensions txt and png are turned into their MIME types for
        // EXTRA_MIME_TYPES.
        AppProcess.call(0x2C, m -> { m.writeSint64(3); m.writeBool(false); m.writeBool(true); m.writeStringList(List.of("txt", "png")); });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("*/*", started.intent.getType());
        assertArrayEquals(new String[] {"text/plain", "image/png"}, started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The request code only has to fall inside a window of 256 codes, so the test checks the
        // range rather than an exact value.
        assertTrue(started.requestCode >= 28160 && started.requestCode <= 28415);

        ClipData picked = ClipData.newRawUri(null, shared(a));
        picked.addItem(new ClipData.Item(shared(b)));
        Intent result0 = new Intent();
        result0.setClipData(picked);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result0);
        // The copy runs on a worker thread, so the result event has to be awaited; its fields are
        // the call id, the copied paths and an error string that is empty on success.
        WireBuffer result = AppProcess.fields(await(41).get(0));
        assertEquals(3, result.readSint64());
        List<String> paths = result.readStringList();
        assertEquals(2, paths.size());
        assertEquals("alpha", Files.readString(new File(paths.get(0)).toPath()));
        // The copies keep the picked file's name.
        assertEquals("b.txt", new File(paths.get(1)).getName());
        // Copies land under the cache directory's "picked" folder, not at the provider path that
        // was picked.
        assertTrue(paths.get(0).startsWith(new File(activity.getCacheDir(), "picked").getPath()));
        assertEquals("", result.readString());

        // A directory; a cancelled picker answers an empty list.
        NativeApp.reset();
        // Setting the directory flag switches the picker to ACTION_OPEN_DOCUMENT_TREE.
        AppProcess.call(0x2C, m -> { m.writeSint64(4); m.writeBool(true); m.writeBool(false); m.writeStringList(List.of()); });
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker answers at once, so the event is read without waiting.
        WireBuffer cancelled = AppProcess.fields(NativeApp.events(41).get(0));
        assertEquals(4, cancelled.readSint64());
        assertEquals(List.of(), cancelled.readStringList());
        assertEquals("", cancelled.readString());
    }

    @Test
    public void documentsAreSavedToTheChosenPlace() throws Exception {
        ActivityController<MyGoActivity> controller = AppProcess.launch();
        MyGoActivity activity = controller.get();
        File source = new File(activity.getFilesDir(), "report.pdf");
        Files.writeString(source.toPath(), "%PDF report");
        File chosen = new File(activity.getCacheDir(), "saved.pdf");
        // The target file has to exist before its provider URI is handed back as the chosen
        // document.
        Files.writeString(chosen.toPath(), "");

        // Fields are call id 5, the source path and the suggested name; the .pdf name gives the
        // application/pdf type and becomes EXTRA_TITLE.
        AppProcess.call(0x3E, m -> { m.writeSint64(5); m.writeString(source.getPath()); m.writeString("report.pdf"); });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("application/pdf", started.intent.getType());
        assertEquals("report.pdf", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(shared(chosen)));
        WireBuffer saved = AppProcess.fields(await(41).get(0));
        assertEquals(5, saved.readSint64());
        // The answer lists the chosen URI as a string, and the source bytes are copied into it.
        assertEquals(List.of(shared(chosen).toString()), saved.readStringList());
        assertEquals("%PDF report", Files.readString(chosen.toPath()));

        NativeApp.reset();
        AppProcess.call(0x3E, m -> { m.writeSint64(6); m.writeString(source.getPath()); m.writeString("report.pdf"); });
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        WireBuffer cancelled = AppProcess.fields(NativeApp.events(41).get(0));
        assertEquals(6, cancelled.readSint64());
        // Cancelling the save answers an empty list.
        assertEquals(List.of(), cancelled.readStringList());
    }

    @Test
    public void sharingAndLinks() throws Exception {
        MyGoActivity activity = AppProcess.launch().get();
        File a = new File(activity.getFilesDir(), "a.png");
        File b = new File(activity.getCacheDir(), "b.txt");
        Files.write(a.toPath(), new byte[] {1});
        Files.write(b.toPath(), new byte[] {2});

        // Sharing a single path opens a chooser around a SEND intent. That intent takes its type
        // from the file name, carries the provider URI as its stream and grants read access.
        AppProcess.call(0x2D, m -> m.writeString(a.getPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        assertEquals(shared(a), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Fields are call id 8, a title, a text and the file paths; the title and text are joined
        // with a newline into EXTRA_TEXT.
        AppProcess.call(0x3D, m -> { m.writeSint64(8); m.writeString("Trip"); m.writeString("Photos"); m.writeStringList(List.of(a.getPath(), b.getPath())); });
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(List.of(shared(a), shared(b)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        // The URIs also go into ClipData, one item per file.
        assertEquals(2, send.getClipData().getItemCount());
        assertEquals("Trip\nPhotos", send.getStringExtra(Intent.EXTRA_TEXT));
        // Event 42 confirms the share under call id 8 with an empty error string.
        WireBuffer done = AppProcess.fields(NativeApp.events(42).get(0));
        assertEquals(8, done.readSint64());
        assertEquals("", done.readString());

        // The link call answers true once it has started an ACTION_VIEW intent for the address.
        assertTrue(AppProcess.call(0x30, m -> m.writeString("https://example.org/a")).readBool());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
    }

    @Test
    public void clipboardTextAndImages() throws Exception {
        AppProcess.launch();
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        AppProcess.call(0x2F, m -> m.writeString("copied"));
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Reading the clipboard back answers the text and then a flag that is true here.
        WireBuffer text = AppProcess.call(0x2E);
        assertEquals("copied", text.readString());
        assertTrue(text.readBool());
        // A text clip is no image.
        assertEquals(0, AppProcess.call(0x3F).readBytes().length);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap red = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Image bytes are not placed on the clipboard directly: the clip holds a URI from the
        // app's file provider.
        AppProcess.call(0x40, m -> m.writeBytes(png.toByteArray()));
        Uri uri = clipboard.getPrimaryClip().getItemAt(0).getUri();
        assertEquals("app.webview.mygo.files", uri.getAuthority());
        // Reading the image back decodes to the same 3 by 2 opaque red bitmap.
        byte[] back = AppProcess.call(0x3F).readBytes();
        Bitmap read = BitmapFactory.decodeByteArray(back, 0, back.length);
        assertNotNull(read);
        assertEquals(3, read.getWidth());
        assertEquals(0xFFFF0000, read.getPixel(1, 1));
    }
}
