/*
 * Declares JNI entry points into the bundled gartafen_ai library, which loads when the class is
 * first used. Complete, cancel and destroy calls each take a long handle.
 */
package com.gartafen.app;

import android.content.res.AssetManager;

public final class BundledLlamaNative {
    static {
        System.loadLibrary("gartafen_ai");
    }

    private BundledLlamaNative() {}

    public static native String nativeBuildInfo();
    public static native String nativeCreate(AssetManager assets, String optionsJson);
    public static native String nativeComplete(long handle, String prompt, byte[] jpegBytes);
    public static native void nativeCancel(long handle);
    public static native void nativeDestroy(long handle);
}
