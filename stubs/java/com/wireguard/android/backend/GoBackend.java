// Stand-in for wireguard-go's Java side (GoBackend), which is not served by Maven Central: the
// static entry points that WireGuardEngine calls, bound to the native library libwg-go.so
// (an Android binary that cannot run on this machine; its stand-in is stubs/native/wg-go.c).
package com.wireguard.android.backend;

public final class GoBackend {
    private GoBackend() {}

    public static native int wgTurnOn(String ifName, int tunFd, String settings);

    public static native void wgTurnOff(int handle);

    public static native int wgGetSocketV4(int handle);

    public static native int wgGetSocketV6(int handle);

    public static native String wgGetConfig(int handle);

    public static native String wgVersion();
}
