package com.renletor.vpn.models

/** Compte renvoyé par le panel ; expiresAt est une date ISO-8601. */
data class UserInfo(
    val username: String = "",
    val expiresAt: String? = null,
    val isPremium: Boolean = false
)
