package app.webview;

import android.text.TextUtils;

// emoji2's EmojiCompat does this matching with its own span callback.
/*
import androidx.emoji2.text.n_2;
import androidx.emoji2.text.u_2;
*/

public final class EmojiExactMatcher {
    public final int kind;
    public String text;

    public EmojiExactMatcher(int kind) {
        this.kind = kind;
    }

    /**
     * Objects read from a buffer always have kind 4.
     */
    public EmojiExactMatcher(WireBuffer binaryBuffer) {
        this.kind = 4;
        this.text = "";
        this.text = binaryBuffer.readString();
    }

    // emoji2's EmojiCompat does this matching with its own span callback.
    /*
    @Override // androidx.emoji2.text.n_2
    public final Object a() {
        return this;
    }
    */

    /**
     * On an exact match of the span with text, keeps only the low two bits of metadata.c, sets 4,
     * and returns false. Otherwise returns true.
     */
    /*
    @Override // androidx.emoji2.text.n_2
    public final boolean b(CharSequence charSequence, int i, int i2, u_2 metadata) {
        if (TextUtils.equals(charSequence.subSequence(i, i2), this.text)) {
            metadata.c = metadata.c & 3 | 4;
            return false;
        }
        return true;
    }
    */

    /**
     * Every kind writes text, and kind 1 also appends a zero sint64.
     */
    public void write(WireBuffer binaryBuffer) {
        switch (this.kind) {
            case 1:
                binaryBuffer.writeString(this.text);
                binaryBuffer.writeSint64(0L);
                return;
            case 3:
                binaryBuffer.writeString(this.text);
                return;
            case 5:
                binaryBuffer.writeString(this.text);
                return;
            default:
                binaryBuffer.writeString(this.text);
                return;
        }
    }

    @Override // java.lang.Object
    public String toString() {
        // Only kind 7 has its own form, the text in angle brackets.
        switch (this.kind) {
            case 7:
                return "<" + this.text + ">";
            default:
                return super.toString();
        }
    }

    public EmojiExactMatcher(String text, int kind) {
        super();
        this.kind = kind;
        this.text = text;
    }
}
