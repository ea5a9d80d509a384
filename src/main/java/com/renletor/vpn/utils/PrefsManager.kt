package com.renletor.vpn.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renletor.vpn.models.UserInfo
import com.renletor.vpn.models.VpnProfile

/** Préférences de l'app (session, serveurs, réglages), dans les SharedPreferences. */
object PrefsManager {

    private val gson = Gson()
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("renletor_prefs", Context.MODE_PRIVATE)
    }

    fun isLoggedIn(): Boolean = !getAuthToken().isNullOrEmpty()

    fun getAuthToken(): String? = prefs.getString("auth_token", null)
    fun setAuthToken(token: String) = prefs.edit().putString("auth_token", token).apply()

    fun getUserInfo(): UserInfo? = prefs.getString("user_info", null)?.let { runCatching { gson.fromJson(it, UserInfo::class.java) }.getOrNull() }
    fun setUserInfo(info: UserInfo) = prefs.edit().putString("user_info", gson.toJson(info)).apply()

    /** Efface la session et les serveurs du compte ; les réglages restent. */
    fun logout() = prefs.edit().remove("auth_token").remove("user_info").remove("server_profiles").apply()

    fun setAccountDeletedNotice(show: Boolean) = prefs.edit().putBoolean("account_deleted_notice", show).apply()
    fun getAccountDeletedNotice(): Boolean = prefs.getBoolean("account_deleted_notice", false)

    var serverProfiles: List<VpnProfile>
        get() = prefs.getString("server_profiles", null)?.let {
            runCatching { gson.fromJson<List<VpnProfile>>(it, object : TypeToken<List<VpnProfile>>() {}.type) }.getOrNull()
        } ?: emptyList()
        set(value) = prefs.edit().putString("server_profiles", gson.toJson(value)).apply()

    val allProfiles: List<VpnProfile> get() = serverProfiles

    var lastUsedProfileId: Int
        get() = prefs.getInt("last_profile_id", -1)
        set(value) = prefs.edit().putInt("last_profile_id", value).apply()

    var dns: String
        get() = prefs.getString("dns", DnsChoice.DEFAULT) ?: DnsChoice.DEFAULT
        set(value) = prefs.edit().putString("dns", value).apply()

    var adBlockEnabled: Boolean
        get() = prefs.getBoolean("ad_block", false)
        set(value) = prefs.edit().putBoolean("ad_block", value).apply()

    var accessPeakMs: Long
        get() = prefs.getLong("access_peak_ms", 0L)
        set(value) = prefs.edit().putLong("access_peak_ms", value).apply()

    var cachedConfigJson: String?
        get() = prefs.getString("cached_config", null)
        set(value) = prefs.edit().putString("cached_config", value).apply()

    var updateDownloadId: Long
        get() = prefs.getLong("update_download_id", -1L)
        set(value) = prefs.edit().putLong("update_download_id", value).apply()

    fun getIpFinderTargets(): String = prefs.getString("ipfinder_targets", "") ?: ""
    fun setIpFinderTargets(raw: String) = prefs.edit().putString("ipfinder_targets", raw).apply()
    fun getIpFinderMaxAttempts(): Int = prefs.getInt("ipfinder_max", 30)
    fun setIpFinderMaxAttempts(max: Int) = prefs.edit().putInt("ipfinder_max", max).apply()
}
