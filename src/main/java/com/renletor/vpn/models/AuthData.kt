package com.renletor.vpn.models

/** Session ouverte par le panel (essai, restauration, code, paiement). */
data class AuthData(val token: String? = null, val user: UserInfo? = null)
