/*
 * Input method connection for a natively drawn text editor. Each editing call from the keyboard is
 * encoded as a message and handed to RootViewTracker.applyTextState, while text queries read the
 * current text and selection from editor.inputState and editor.getTextInRange. Text-bearing
 * messages come from EventEncoder helpers; the others are a tag plus the editor's handle2, built
 * with EventChannel.newEvent or a WireBuffer. Selection bounds may arrive in either order, so
 * reads take the min and max of selectionStart and selectionEnd. Most editing methods return true
 * even when they send nothing.
 */
package app.webview;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import encoding.EventEncoder;
import events.EventChannel;

public final class EditorInputConnection extends BaseInputConnection {
    public final RootViewTracker editor;

    public EditorInputConnection(final RootViewTracker editor, final InputSurfaceView targetView) {
        super(targetView, false);
        this.editor = editor;
    }

    @Override
    public final boolean commitCompletion(final CompletionInfo c) {
        final CharSequence text = c.getText();
        // A completion without text sends nothing but still reports success.
        if (text != null) {
            final RootViewTracker editor = this.editor;
            RootViewTracker.applyTextState(editor, EventEncoder.textEvent(editor.handle2, false, 0L, 0L, text.toString()));
        }
        return true;
    }

    @Override
    public final boolean commitCorrection(final CorrectionInfo c) {
        final long offset = c.getOffset();
        final RootViewTracker editor = this.editor;
        // Replaces the range from offset to offset plus the old text's length with the new text,
        // with the flag true to mark an explicit range. For example, offset 4 with old text "teh"
        // covers 4 to 7.
        RootViewTracker.applyTextState(editor, EventEncoder.textEvent(editor.handle2, true, offset, (long) c.getOldText().length() + offset, c.getNewText().toString()));
        return true;
    }

    @Override
    public final boolean commitText(final CharSequence t, final int newCursorPosition) {
        final RootViewTracker editor = this.editor;
        // Inserts t with no explicit range: flag false and both bounds 0.
        RootViewTracker.applyTextState(editor, EventEncoder.textEvent(editor.handle2, false, 0L, 0L, t.toString()));
        final int length = t.length();
        // 1 leaves the caret right after the new text, so no selection message is sent.
        if (newCursorPosition == 1) {
            return true;
        }
        // The caret is rebuilt from selectionEnd as read after the insert. Positive values count
        // from the end minus one, and other values from the start. With selectionEnd 10 and a
        // 3-character text, 3 gives 12 and 0 gives 7, then the result is clamped to 0..textLength.
        int min = (int) editor.inputState.selectionEnd;
        if (newCursorPosition > 0) {
            min = min + newCursorPosition - 1;
        } else {
            min = min - length + newCursorPosition;
        }
        final long clampOffset = EventEncoder.clamp(min, 0, (int) editor.inputState.textLength);
        // Tag 54 is the selection message that setSelection also sends; equal start and end give a
        // collapsed caret.
        final WireBuffer event = EventChannel.newEvent(54L, editor.handle2);
        event.writeSint64(clampOffset);
        event.writeSint64(clampOffset);
        RootViewTracker.applyTextState(editor, event.toByteArray());
        return true;
    }

    @Override
    public final boolean deleteSurroundingText(final int n, final int n2) {
        final RootViewTracker editor = this.editor;
        // The counts are UTF-16 units before and after the selection and are passed unchanged with
        // tag 53.
        final WireBuffer event = EventChannel.newEvent(53L, editor.handle2);
        event.writeSint64((long) n);
        event.writeSint64((long) n2);
        RootViewTracker.applyTextState(editor, event.toByteArray());
        return true;
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(final int n, final int n2) {
        final RootViewTracker editor = this.editor;
        final int min = (int) Math.min(editor.inputState.selectionStart, editor.inputState.selectionEnd);
        final int max = (int) Math.max(editor.inputState.selectionStart, editor.inputState.selectionEnd);
        // Fetches up to 2n units before the selection and 2n2 after it, which is enough for n code
        // points made of surrogate pairs. It then turns the code point counts into unit counts for
        // the same tag 53 message. For example, "a" followed by one surrogate-pair character
        // before the caret, with n=1, gives 2 units.
        final String string = editor.getTextInRange(Math.max(0, min - n * 2), min).toString();
        final String string2 = editor.getTextInRange(max, Math.min((int) editor.inputState.textLength, max + n2 * 2)).toString();
        final int n3 = string.length() - string.offsetByCodePoints(string.length(), -Math.min(n, string.codePointCount(0, string.length())));
        final int offsetByCodePoints = string2.offsetByCodePoints(0, Math.min(n2, string2.codePointCount(0, string2.length())));
        final WireBuffer event = EventChannel.newEvent(53L, editor.handle2);
        event.writeSint64((long) n3);
        event.writeSint64((long) offsetByCodePoints);
        RootViewTracker.applyTextState(editor, event.toByteArray());
        return true;
    }

    @Override
    public final boolean finishComposingText() {
        final RootViewTracker editor = this.editor;
        final long handle2 = editor.handle2;
        final WireBuffer wireBuffer = new WireBuffer();
        // Tag 52 carries only the handle.
        wireBuffer.writeVarint(52L);
        wireBuffer.writeSint64(handle2);
        RootViewTracker.applyTextState(editor, wireBuffer.toByteArray());
        return true;
    }

    @Override
    public final int getCursorCapsMode(final int n) {
        final RootViewTracker editor = this.editor;
        final int min = (int) Math.min(editor.inputState.selectionStart, editor.inputState.selectionEnd);
        // Looks at no more than 64 units before the selection; the offset passed is the end of
        // that slice, so a selection at 10 gives slice 0..10 and offset 10.
        return TextUtils.getCapsMode(editor.getTextInRange(Math.max(0, min - 64), min).toString(), Math.min(min, 64), n);
    }

    @Override
    public final ExtractedText getExtractedText(final ExtractedTextRequest extractedTextRequest, final int n) {
        final ConfigData inputState = this.editor.inputState;
        final ExtractedText extractedText = new ExtractedText();
        // The request and flags are ignored. The selection is made relative to textOffset, so
        // textOffset 100 with selectionStart 105 gives 5.
        extractedText.text = inputState.textValue;
        final long startOffset = inputState.textOffset;
        extractedText.startOffset = (int) startOffset;
        extractedText.selectionStart = (int) inputState.selectionStart - (int) startOffset;
        extractedText.selectionEnd = (int) inputState.selectionEnd - (int) startOffset;
        return extractedText;
    }

    @Override
    public final CharSequence getSelectedText(final int n) {
        final RootViewTracker editor = this.editor;
        final int min = (int) Math.min(editor.inputState.selectionStart, editor.inputState.selectionEnd);
        final int max = (int) Math.max(editor.inputState.selectionStart, editor.inputState.selectionEnd);
        // An empty selection yields null, not an empty string.
        return (CharSequence) ((min == max) ? null : editor.getTextInRange(min, max));
    }

    @Override
    public final CharSequence getTextAfterCursor(final int n, final int n2) {
        final RootViewTracker editor = this.editor;
        final int max = (int) Math.max(editor.inputState.selectionStart, editor.inputState.selectionEnd);
        // Returns up to n units after the selection end, clamped to textLength; the flags in n2
        // are ignored.
        return editor.getTextInRange(max, Math.min((int) editor.inputState.textLength, max + n));
    }

    @Override
    public final CharSequence getTextBeforeCursor(final int n, final int n2) {
        final RootViewTracker editor = this.editor;
        final int min = (int) Math.min(editor.inputState.selectionStart, editor.inputState.selectionEnd);
        // Returns up to n units before the selection start, clamped at 0.
        return editor.getTextInRange(Math.max(0, min - n), min);
    }

    @Override
    public final boolean performContextMenuAction(final int n) {
        final RootViewTracker editor = this.editor;
        // Only the select-all, cut, copy and paste menu ids are handled; any other id returns
        // false.
        if (n == android.R.id.selectAll) {
            RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "selectAll"));
        } else if (n == android.R.id.cut) {
            RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "cut"));
        } else if (n == android.R.id.copy) {
            RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "copy"));
        } else {
            if (n != android.R.id.paste) {
                return false;
            }
            RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "paste"));
        }
        return true;
    }

    @Override
    public final boolean performEditorAction(final int n) {
        final RootViewTracker editor = this.editor;
        // Every editor action code is sent as newline, whatever n is.
        RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "newline"));
        return true;
    }

    @Override
    public final boolean sendKeyEvent(final KeyEvent keyEvent) {
        // Only ACTION_DOWN (0) is handled; key-ups and unmatched keys still return true.
        if (keyEvent.getAction() == 0) {
            final int keyCode = keyEvent.getKeyCode();
            final RootViewTracker editor = this.editor;
            // Tab (61) is sent as tab, and Enter (66) and numpad Enter (160) as newline. Del (67)
            // becomes deleteBackward, forward delete (112) becomes deleteForward, and D-pad 19 to
            // 22 become up, down, left and right. Other keys insert their Unicode character if
            // they have one.
            if (keyCode == 61) {
                RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "tab"));
            } else if (keyCode != 160) {
                if (keyCode != 66) {
                    if (keyCode != 67) {
                        if (keyCode != 112) {
                            switch (keyCode) {
                                case 22:
                                    RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "right"));
                                    break;
                                case 21:
                                    RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "left"));
                                    break;
                                case 20:
                                    RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "down"));
                                    break;
                                case 19:
                                    RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "up"));
                                    break;
                                default:
                                    if (keyEvent.getUnicodeChar() > 0) {
                                        RootViewTracker.applyTextState(editor, EventEncoder.textEvent(editor.handle2, false, 0L, 0L, new String(Character.toChars(keyEvent.getUnicodeChar()))));
                                        break;
                                    }
                                    break;
                            }
                        } else {
                            RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "deleteForward"));
                        }
                    } else {
                        RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "deleteBackward"));
                    }
                } else {
                    RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "newline"));
                }
            } else {
                RootViewTracker.applyTextState(editor, EventEncoder.command(editor.handle2, "newline"));
            }
        }
        return true;
    }

    @Override
    public final boolean setComposingRegion(int start, int end) {
        // Orders the two ends and clamps them to 0..textLength, so (8, 3) becomes 3..8. The text
        // in that range is sent again as composing text, with the caret at its end.
        int n = Math.min(start, end);
        if (n < 0) {
            n = 0;
        }
        int n2 = Math.max(start, end);
        RootViewTracker editor = this.editor;
        if (n2 > (int) editor.inputState.textLength) {
            n2 = (int) editor.inputState.textLength;
        }
        final String string = editor.getTextInRange(n, n2).toString();
        long n3 = string.length();
        RootViewTracker.applyTextState(editor, EventEncoder.composingEvent(editor.handle2, true, n, n2, string, n3, n3));
        return true;
    }

    @Override
    public final boolean setComposingText(final CharSequence charSequence, int n) {
        final long n2 = (long) charSequence.length();
        // A positive newCursorPosition puts the caret at the end of the composing text and
        // anything else puts it at 0; "abc" with 1 gives 3, 3.
        if (n <= 0) {
            n = 0;
        }
        else {
            n = (int)n2;
        }
        final RootViewTracker editor = this.editor;
        RootViewTracker.applyTextState(editor, EventEncoder.composingEvent(editor.handle2, false, 0L, 0L, charSequence.toString(), (long)n, (long)n));
        return true;
    }

    @Override
    public final boolean setSelection(final int n, final int n2) {
        final RootViewTracker editor = this.editor;
        final WireBuffer event = EventChannel.newEvent(54L, editor.handle2);
        // Both ends pass through without being ordered or clamped.
        event.writeSint64((long) n);
        event.writeSint64((long) n2);
        RootViewTracker.applyTextState(editor, event.toByteArray());
        return true;
    }
}
