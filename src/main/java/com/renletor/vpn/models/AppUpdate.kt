package com.renletor.vpn.models

data class AppUpdate(
    val versionName: String = "",
    val versionCode: Int = 0,
    val apkUrl: String = "",
    val changelog: String = ""
)
