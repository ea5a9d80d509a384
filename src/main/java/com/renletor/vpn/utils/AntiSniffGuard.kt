package com.renletor.vpn.utils

import android.content.Context
import android.content.pm.PackageManager

/** Repère les applications de capture réseau installées, qui pourraient lire le trafic du tunnel. */
object AntiSniffGuard {

    class Result(val isSafe: Boolean, val detectedApps: List<String>)

    private val SNIFFERS = listOf(
        "app.greyshirts.sslcapture", "com.emanuelef.remote_capture", "com.minhui.networkcapture",
        "com.minhui.networkcapture.pro", "jp.co.taosoftware.android.packetcapture", "com.guoshi.httpcanary",
        "com.guoshi.httpcanary.premium", "com.httpcanary.pro", "com.evbadroid.proxymon",
        "com.egorovandreyrm.pcapremote", "com.packagesniffer.frtparlak", "com.reqable.android"
    )

    fun scan(context: Context): Result {
        val pm = context.packageManager
        val found = SNIFFERS.mapNotNull { pkg ->
            try {
                val info = pm.getApplicationInfo(pkg, 0)
                pm.getApplicationLabel(info).toString().ifBlank { pkg }
            } catch (_: PackageManager.NameNotFoundException) { null }
        }
        return Result(found.isEmpty(), found)
    }
}
