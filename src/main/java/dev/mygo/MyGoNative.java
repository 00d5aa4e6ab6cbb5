/*
 * Loads the native library once, when the class is first used, from EventEncoder.libraryPath if
 * onCreate set it for a debuggable build, and otherwise the bundled mygoapp library; it then
 * exposes the JNI entry points.
 */
package dev.mygo;

import encoding.EventEncoder;

import android.view.Surface;

public final class MyGoNative {
    public static final MyGoNative INSTANCE = new MyGoNative();

    static {
        String str = EventEncoder.libraryPath;
        if (str != null) {
            System.load(str);
        } else {
            System.loadLibrary("mygoapp");
        }
    }

    private MyGoNative() {
    }

    public static final native void drain();

    public static final native byte[] event(byte[] data, boolean onMainThread);

    public static final native long nativeWindow(Surface surface);

    public static final native void releaseNativeWindow(long handle);

    public static final native void start();
}
