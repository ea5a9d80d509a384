/*
 * Asks the server for an update matching the given version code and wraps the answer in a Result,
 * where a null value means no confirmed update.
 */
package com.renletor.vpn.network

import com.renletor.vpn.models.ApiResponse
import com.renletor.vpn.models.AppUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * GET /api/app/update — informe des mises à jour disponibles pour cette version d'APK,
 * ou null si la réponse n'est pas un succès.
 */
suspend fun checkUpdate(currentVersionCode: Int): Result<AppUpdate?> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${ApiClient.baseUrl()}/api/app/update?version=$currentVersionCode")
            .get().build()
        // Network errors become a failed Reply with code -1, so they still produce success(null),
        // not a failure.
        val r = try {
            ApiClient.client.newCall(req).execute().use { res ->
                val body = res.body?.string().orEmpty()
                val type = CheckUpdateResponseType().type
                // Unparseable JSON yields null, which forces ok to false.
                val api: ApiResponse<AppUpdate>? = try { ApiClient.gson.fromJson(body, type) } catch (e: Exception) { null }
                Reply(res.isSuccessful && api?.success == true, res.code, api?.message, api?.data)
            }
        } catch (e: Exception) { Reply<AppUpdate?>(false, -1, ApiClient.networkMessage(e), null) }
        Result.success(if (r.ok) r.data else null)
    } catch (e: Exception) {
        // Reached only by exceptions outside the inner try, such as while building the request.
        Result.failure(Exception("Impossible de vérifier les mises à jour"))
    }
}
