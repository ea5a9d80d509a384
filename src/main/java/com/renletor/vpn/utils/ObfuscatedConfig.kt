package com.renletor.vpn.utils

/**
 * PANEL_URL is a getter, so the string is produced on every access.
 */
object ObfuscatedConfig {

    /** URL du panel */
    val PANEL_URL: String
        get() = "https://admin.vpn-backend.example"
}
