/*
 * Posts the credentials, hwid and device details to the login endpoint and returns the parsed
 * LoginResponse as a Result. Non-2xx replies become failures that carry the server's message when
 * the body parses. Thrown exceptions become failures with networkMessage text.
 */
package com.renletor.vpn.network

import com.renletor.vpn.models.LoginResponse
import com.renletor.vpn.utils.DeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Connexion par identifiant. */
suspend fun ApiClient.login(username: String, password: String, hwid: String): Result<LoginResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Device model, OS version and app version are read at call time for each login.
                val payload =
                        mapOf(
                                "username" to username,
                                "password" to password,
                                "hwid" to hwid,
                                "deviceModel" to DeviceInfo.model(),
                                "osVersion" to DeviceInfo.os(),
                                "appVersion" to DeviceInfo.appVersion()
                        )
                val res = client.newCall(post("/api/auth/login", payload)).execute()
                val rb = res.body?.string().orEmpty()
                if (res.isSuccessful) {
                    Result.success(gson.fromJson(rb, LoginResponse::class.java))
                } else {
                    // runCatching stops a malformed error body from throwing. For example, a 401
                    // with an HTML body gives "Connexion échouée (401)".
                    val msg =
                            runCatching { gson.fromJson(rb, LoginResponse::class.java) }
                                    .getOrNull()
                                    ?.message
                                    ?: "Connexion échouée (${res.code})"
                    Result.failure(Exception(msg))
                }
            } catch (e: Exception) {
                Result.failure(Exception(networkMessage(e)))
            }
        }
