package com.renletor.vpn.utils

import android.content.Context
import com.renletor.vpn.models.UserInfo
import com.renletor.vpn.network.ApiClient

object SessionManager {

    /** Device-bound = username starts with "APP-". */
    fun isDeviceBound(user: UserInfo?): Boolean = user?.username?.startsWith("APP-") == true

    fun remainingMs(user: UserInfo?): Long {
        // A missing or unparseable expiry gives 0; a past expiry gives a negative value.
        val exp = FormatUtils.parseIsoMillis(user?.expiresAt) ?: return 0L
        return exp - AppConfigStore.nowMs()
    }

    /** Keep the highest remaining access time seen (ms); reset to 0 once expired. */
    fun trackPeak(user: UserInfo?) {
        val rem = remainingMs(user)
        // Any expired or missing expiry resets the peak, so the next session starts tracking from
        // zero.
        if (rem <= 0) {
            PrefsManager.accessPeakMs = 0L
        } else if (rem > PrefsManager.accessPeakMs) {
            PrefsManager.accessPeakMs = rem
        }
    }

    /** Persist an authenticated session and refresh the server profiles. */
    suspend fun applyAuth(token: String, user: UserInfo) {
        // Token and user are saved before the profile fetch, so a failed fetch keeps the session
        // and the previously stored profiles.
        PrefsManager.setAuthToken(token)
        PrefsManager.setUserInfo(user)
        trackPeak(user)
        ApiClient.getProfiles().getOrNull()?.let { PrefsManager.serverProfiles = it }
    }

    /** Try to restore a session from the device HWID. */
    suspend fun tryRestore(context: Context): Boolean {
        val hwid = SecurityUtils.getHWID(context)
        val r = ApiClient.restoreDevice(hwid)
        val token = r.data?.token
        val user = r.data?.user
        // All three must hold; otherwise nothing stored is changed and false is returned.
        if (r.ok && token != null && user != null) {
            applyAuth(token, user)
            return true
        }
        return false
    }
}
