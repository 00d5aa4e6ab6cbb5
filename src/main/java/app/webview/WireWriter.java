/*
 * Appends values to buf at pos, growing the array to at least double its size when needed; a
 * string is written as its UTF-8 byte count, then the bytes, so the count is bytes, not
 * characters.
 */
package app.webview;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// Little-endian writer; strings carry an 8-byte length prefix.
public final class WireWriter {
  public byte[] buf;
  public int pos;

  public final void writeLong(long v) {
    ensureCapacity(8);
    for (int i = 0; i < 8; i++) {
      this.buf[this.pos + i] = (byte) (v >>> (i * 8));
    }
    this.pos += 8;
  }

  public final void ensureCapacity(int additional) {
    if (pos + additional > buf.length) {
      buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + additional));
    }
  }

  public final void writeString(String v) {
    byte[] s = v.getBytes(StandardCharsets.UTF_8);
    this.writeLong((long) s.length);
    ensureCapacity(s.length);
    System.arraycopy(s, 0, buf, pos, s.length);
    pos += s.length;
  }
}
