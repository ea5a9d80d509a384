/*
 * Carries the username, password and hwid sent together in one login request.
 */
package com.renletor.vpn.models

data class LoginRequest(val username: String, val password: String, val hwid: String)
