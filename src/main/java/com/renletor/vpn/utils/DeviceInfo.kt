package com.renletor.vpn.utils

import android.os.Build

object DeviceInfo {
    fun model(): String {
        val maker = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        return if (model.startsWith(maker, true)) model else "$maker $model".trim()
    }
    fun os(): String = "Android ${Build.VERSION.RELEASE}"
    fun appVersion(): String = "1.1.0"
}
