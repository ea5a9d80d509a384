/*
 * Builds short device, OS and app-version strings from Build and BuildConfig.
 */
package com.renletor.vpn.utils

import android.os.Build
import com.renletor.vpn.BuildConfig

object DeviceInfo {
    fun model(): String {
        val maker = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        // If MODEL already begins with MANUFACTURER (ignoring case), only MODEL is returned.
        return if (model.startsWith(maker, true)) model else "$maker $model".trim()
    }
    fun os(): String = "Android ${Build.VERSION.RELEASE}"
    fun appVersion(): String = BuildConfig.VERSION_NAME
}
