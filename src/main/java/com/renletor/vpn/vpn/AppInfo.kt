/*
 * Holds one installed app's package, label, and system and excluded flags.
 */
package com.renletor.vpn.vpn

data class AppInfo(
    val packageName: String,
    val appName: String,
    val isSystem: Boolean,
    val isExcluded: Boolean,
)
