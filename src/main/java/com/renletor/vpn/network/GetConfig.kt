/*
 * Fetches the app configuration for this device with a GET whose query string carries the encoded
 * device fields, and returns the outcome as a Reply.
 */
package com.renletor.vpn.network

import com.renletor.vpn.models.ApiResponse
import com.renletor.vpn.models.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Récupère la config de l'app (GET /api/app/config). Les paramètres de l'appareil
 * sont encodés dans la query string.
 */
suspend fun getConfig(hwid: String, model: String, os: String, app: String): Reply<AppConfig> =
    withContext(Dispatchers.IO) {
        val qs = "hwid=${ApiClient.enc(hwid)}&model=${ApiClient.enc(model)}&os=${ApiClient.enc(os)}&app=${ApiClient.enc(app)}"
        val req = Request.Builder().url("${ApiClient.baseUrl()}/api/app/config?$qs").get().build()
        // Call failures come back as a Reply with code -1 instead of throwing.
        try {
            ApiClient.client.newCall(req).execute().use { res ->
                val body = res.body?.string().orEmpty()
                val type = GetConfigResponseType().type
                val api: ApiResponse<AppConfig>? = try { ApiClient.gson.fromJson(body, type) } catch (e: Exception) { null }
                // ok needs both a 2xx status and success true in the body, so a 2xx with a
                // malformed body still fails but keeps the real status code.
                Reply(res.isSuccessful && api?.success == true, res.code, api?.message, api?.data)
            }
        } catch (e: Exception) { Reply<AppConfig>(false, -1, ApiClient.networkMessage(e), null) }
    }
