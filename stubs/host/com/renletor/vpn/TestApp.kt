// Host stand-in: under Robolectric no APK is installed, so ApplicationInfo.nativeLibraryDir is unset.
// Robolectric runs this test application (Test + the manifest's App) in place of App; it points
// nativeLibraryDir at the folder of the setting renletor.native_dir (target/native, see README).
package com.renletor.vpn

class TestApp : App() {
    override fun onCreate() {
        System.getProperty("renletor.native_dir")?.let { applicationInfo.nativeLibraryDir = it }
        super.onCreate()
    }
}
