/*
 * Holds a login outcome: a success flag, with token, user and message defaulting to null when
 * absent.
 */
package com.renletor.vpn.models

data class LoginResponse(
    val success: Boolean,
    val token: String? = null,
    val user: UserInfo? = null,
    val message: String? = null
)
