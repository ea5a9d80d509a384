package com.renletor.vpn.models

data class PopupConfig(
    val enabled: Boolean = false,
    val intervalHours: Int = 0,
    val title: String = "",
    val message: String = "",
    val buttonText: String = "",
    val buttonUrl: String = ""
)
