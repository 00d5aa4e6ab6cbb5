package bridge;

/** Reads the native side's error frames (see Native.readError). */
public final class WireReader {
}
