package dev.mygo;

/** The Kotlin object of a native module, loaded by Native.init. */
public interface NativeModule {
}
