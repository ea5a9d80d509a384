package com.renletor.vpn.utils

/**
 * PANEL_URL is a getter, so the string is produced on every access.
 */
object ObfuscatedConfig {

    /** URL du panel ; le réglage système renletor.panel_url la remplace (panel de remplacement). */
    val PANEL_URL: String
        get() = System.getProperty("renletor.panel_url") ?: "https://admin.vpn-backend.example"
}
