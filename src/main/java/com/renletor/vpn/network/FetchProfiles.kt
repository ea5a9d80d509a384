/*
 * Loads the account's VPN profiles and turns the server reply into a Kotlin Result. It first
 * builds the same Reply as the other calls, then succeeds only when that reply is ok and carries a
 * non-null list. Otherwise the failure carries the server or network message, or a fixed fallback
 * text.
 */
package com.renletor.vpn.network

import com.google.gson.reflect.TypeToken
import com.renletor.vpn.models.ApiResponse
import com.renletor.vpn.models.VpnProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Liste des profils VPN du compte. */
suspend fun ApiClient.getProfiles(): Result<List<VpnProfile>> = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(baseUrl() + "/api/vpn/profiles").get().build()
    val r: Reply<List<VpnProfile>> =
            try {
                client.newCall(req).execute().use { res ->
                    val rb = res.body?.string().orEmpty()
                    val type = object : TypeToken<ApiResponse<List<VpnProfile>>>() {}.type
                    val api: ApiResponse<List<VpnProfile>>? =
                            try {
                                gson.fromJson(rb, type)
                            } catch (e: Exception) {
                                null
                            }
                    Reply(
                            res.isSuccessful && api?.success == true,
                            res.code,
                            api?.message,
                            api?.data
                    )
                }
            } catch (e: Exception) {
                Reply(false, -1, networkMessage(e), null)
            }
    // Copying data into a local lets the null check smart-cast it. An empty list still counts as
    // success.
    val data = r.data
    if (r.ok && data != null) Result.success(data)
    else Result.failure(Exception(r.message ?: "Impossible de récupérer les profils"))
}
