package com.renletor.vpn.utils

import android.content.Context
import com.google.gson.Gson
import com.renletor.vpn.models.AppConfig
import com.renletor.vpn.network.ApiClient

/**
 * Holds the server-delivered config and the server-time offset.
 * The config is cached in prefs so it can be restored without a network call.
 */
object AppConfigStore {

    private val gson = Gson()

    @Volatile var current: AppConfig? = null
        private set

    /** (serverTime - localTime) in ms, from the latest config. */
    @Volatile var serverOffsetMs: Long = 0L
        private set

    fun loadCached() {
        val json = PrefsManager.cachedConfigJson ?: return
        // Unreadable JSON sets current to null instead of throwing.
        current = runCatching { gson.fromJson(json, AppConfig::class.java) }.getOrNull()
    }

    fun nowMs(): Long = System.currentTimeMillis() + serverOffsetMs

    suspend fun refresh(context: Context): AppConfig? {
        val reply = ApiClient.getConfig(
            SecurityUtils.getHWID(context), DeviceInfo.model(), DeviceInfo.os(), DeviceInfo.appVersion())
        val cfg = reply.data
        if (reply.ok && cfg != null) {
            current = cfg
            PrefsManager.cachedConfigJson = gson.toJson(cfg)
            FormatUtils.parseIsoMillis(cfg.serverTime)?.let {
                // Example: server time 10_000 and local time 9_400 give an offset of 600, so
                // nowMs() adds 600 to local time.
                serverOffsetMs = it - System.currentTimeMillis()
            }
        }
        // On a failed reply this returns the previous config, which may be the cached one or null.
        return current
    }
}
