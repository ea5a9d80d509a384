/*
 * Fetches the account's info on the IO dispatcher and returns the whole Reply, so the caller keeps
 * the HTTP code and message instead of a bare Result.
 */
package com.renletor.vpn.network

import com.google.gson.reflect.TypeToken
import com.renletor.vpn.models.ApiResponse
import com.renletor.vpn.models.UserInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Infos du compte. */
suspend fun ApiClient.getUserInfoReply(): Reply<UserInfo> = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(baseUrl() + "/api/user/info").get().build()
    try {
        client.newCall(req).execute().use { res ->
            val rb = res.body?.string().orEmpty()
            val type = object : TypeToken<ApiResponse<UserInfo>>() {}.type
            // A malformed body yields null here, so the outer catch only handles errors from the
            // call or from reading the body.
            val api: ApiResponse<UserInfo>? = try { gson.fromJson(rb, type) } catch (e: Exception) { null }
            Reply(res.isSuccessful && api?.success == true, res.code, api?.message, api?.data)
        }
    } catch (e: Exception) {
        Reply(false, -1, networkMessage(e), null)
    }
}
