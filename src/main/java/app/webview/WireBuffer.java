/*
 * Bytes go out as varints of seven bits each, low group first; signed values are zigzag-encoded,
 * doubles are eight little-endian bytes, and byte arrays, strings and lists carry a varint length
 * or count first. One pos serves as write end and read cursor.
 */
package app.webview;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Growable byte buffer for the varint-based wire format exchanged with the
// native side. Reads past the end yield zero or empty values.
public final class WireBuffer {
  public byte[] buf;
  public int pos;

  public WireBuffer() {
    this.buf = new byte[64];
  }

  /**
   * Wraps the given array without copying it, with pos at 0, for reading a reply.
   */
  public WireBuffer(byte[] data) {
    this.buf = data;
  }

  public byte[] toByteArray() {
    return Arrays.copyOf(this.buf, this.pos);
  }

  public void ensureCapacity(int additional) {
    if (pos + additional > buf.length) {
      // Growth at least doubles: with 64 bytes and pos 60, a 10-byte need grows the array to 128.
      buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + additional));
    }
  }

  public void writeBool(boolean v) {
    ensureCapacity(1);
    buf[pos++] = (byte) (v ? 1 : 0);
  }

  public boolean readBool() {
    if (pos >= buf.length) return false;
    return buf[pos++] != 0;
  }

  public void writeVarint(long v) {
    // Ten bytes suffice, since 64 bits split into at most ten 7-bit groups; 300 is written as 0xAC
    // 0x02.
    ensureCapacity(10);
    while ((v & ~0x7FL) != 0) {
      buf[pos++] = (byte) ((v & 0x7F) | 0x80);
      v >>>= 7;
    }
    buf[pos++] = (byte) v;
  }

  public long readVarint() {
    long result = 0;
    int shift = 0;
    while (pos < buf.length) {
      byte b = buf[pos++];
      result |= (long) (b & 0x7F) << shift;
      if ((b & 0x80) == 0) return result;
      shift += 7;
    }
    return 0; // truncated input
  }

  public void writeDouble(double v) {
    ensureCapacity(8);
    long bits = Double.doubleToRawLongBits(v);
    for (int s = 0; s < 8; s++) {
      buf[pos++] = (byte) (bits >>> (s * 8));
    }
  }

  public double readDouble() {
    if (pos + 8 > buf.length) {
      pos = buf.length;
      return 0;
    }
    long bits = 0;
    for (int s = 0; s < 8; s++) {
      bits |= ((long) buf[pos + s] & 0xFF) << (s * 8);
    }
    pos += 8;
    return Double.longBitsToDouble(bits);
  }

  public void writeSint64(long v) {
    // Zigzag maps 0, -1, 1, -2 to 0, 1, 2, 3, so small negatives stay short instead of taking ten
    // bytes.
    writeVarint((v << 1) ^ (v >> 63));
  }

  public long readSint64() {
    long z = readVarint();
    return (z >>> 1) ^ -(z & 1);
  }

  public void writeBytes(byte[] v) {
    writeVarint(v.length);
    ensureCapacity(v.length);
    System.arraycopy(v, 0, buf, pos, v.length);
    pos += v.length;
  }

  public byte[] readBytes() {
    byte[] data = buf;
    int length = (int) readVarint();
    // A negative length from the int cast or one past the data moves pos to the end and returns an
    // empty array.
    if (length < 0 || pos + length > data.length) {
      pos = data.length;
      return new byte[0];
    }
    byte[] r = Arrays.copyOfRange(data, pos, pos + length);
    pos += length;
    return r;
  }

  public void writeString(String v) {
    this.writeBytes(v.getBytes(StandardCharsets.UTF_8));
  }

  public String readString() {
    return new String(readBytes(), StandardCharsets.UTF_8);
  }

  public void writeStringList(List<String> v) {
    this.writeVarint(v.size());
    for (String s : v) {
      this.writeString(s);
    }
  }

  public ArrayList<String> readStringList() {
    int count = (int) readVarint();
    // Each string takes at least one byte, so the count is capped by the remaining bytes before it
    // sizes the list.
    int limit = Math.min(count, buf.length - pos);
    ArrayList<String> r = new ArrayList<>(limit < 0 ? 0 : limit);
    int i = 0;
    while (i < limit) {
      r.add(readString());
      i++;
    }
    return r;
  }
}
