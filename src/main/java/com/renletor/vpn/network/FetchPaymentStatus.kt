/*
 * Asks the server for a payment's status on the IO dispatcher and turns every outcome into a Reply
 * instead of throwing. An HTTP response, an unparseable body and a network exception each become a
 * Reply, so callers only read its fields.
 */
package com.renletor.vpn.network

import com.google.gson.reflect.TypeToken
import com.renletor.vpn.models.ApiResponse
import com.renletor.vpn.models.PaymentStatusData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Statut d'un paiement. */
suspend fun ApiClient.paymentStatus(reference: String, hwid: String): Reply<PaymentStatusData> =
        withContext(Dispatchers.IO) {
            val url =
                    baseUrl() +
                            "/api/payment/status?reference=${enc(reference)}&hwid=${enc(hwid)}"
            val req = Request.Builder().url(url).get().build()
            try {
                client.newCall(req).execute().use { res ->
                    val rb = res.body?.string().orEmpty()
                    // The anonymous TypeToken subclass keeps the PaymentStatusData type argument
                    // at runtime, which erasure would drop from a plain class literal.
                    val type = object : TypeToken<ApiResponse<PaymentStatusData>>() {}.type
                    val api: ApiResponse<PaymentStatusData>? =
                            try {
                                gson.fromJson(rb, type)
                            } catch (e: Exception) {
                                null
                            }
                    // ok needs a 2xx code and success == true in the body. A 200 with an
                    // unparseable body gives ok false with null message and data, but still
                    // reports the code.
                    Reply(res.isSuccessful && api?.success == true, res.code, api?.message, api?.data)
                }
            } catch (e: Exception) {
                // -1 shows that no HTTP response was received.
                Reply(false, -1, networkMessage(e), null)
            }
        }
