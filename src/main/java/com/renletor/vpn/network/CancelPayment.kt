package com.renletor.vpn.network

import com.renletor.vpn.models.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * POST /api/payment/cancel — annule le paiement d'une référence pour cet appareil.
 * Renvoie `true` si le serveur confirme, `false` sinon (y compris en cas d'erreur réseau).
 */
suspend fun cancelPayment(hwid: String, reference: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val f = ApiClient.deviceFields(hwid)
        f["reference"] = reference
        val req = ApiClient.post("/api/payment/cancel", f)
        val r = ApiClient.client.newCall(req).execute().use { res ->
            val body = res.body?.string().orEmpty()
            val type = CancelPaymentResponseType().type
            // A body that is not valid JSON parses to null, so the call counts as failed instead
            // of throwing.
            val api: ApiResponse<Any?>? = try { ApiClient.gson.fromJson(body, type) } catch (e: Exception) { null }
            Reply(res.isSuccessful && api?.success == true, res.code, api?.message, api?.data)
        }
        // Only the ok flag leaves this function; the server message and data are dropped.
        r.ok
    } catch (e: Exception) {
        false
    }
}
