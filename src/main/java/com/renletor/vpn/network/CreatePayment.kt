package com.renletor.vpn.network

import com.renletor.vpn.models.ApiResponse
import com.renletor.vpn.models.PaymentCreateData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * POST /api/payment/create — crée un paiement pour un plan, avec le montant attendu
 * et la méthode choisie. En cas d'erreur réseau, renvoie un Reply en échec (code -1).
 */
suspend fun createPayment(hwid: String, planId: Int, expectedAmount: Int, method: String):
        Reply<PaymentCreateData> = withContext(Dispatchers.IO) {
    // Request building sits outside the try, so an error in deviceFields or post reaches the
    // caller.
    val f = ApiClient.deviceFields(hwid)
    f["planId"] = planId
    f["expectedAmount"] = expectedAmount
    f["method"] = method
    val req = ApiClient.post("/api/payment/create", f)
    try {
        ApiClient.client.newCall(req).execute().use { res ->
            val body = res.body?.string().orEmpty()
            val type = CreatePaymentResponseType().type
            val api: ApiResponse<PaymentCreateData>? = try { ApiClient.gson.fromJson(body, type) } catch (e: Exception) { null }
            // ok needs a 2xx status and success true in the body; unparsable JSON leaves message
            // and data null.
            Reply(res.isSuccessful && api?.success == true, res.code, api?.message, api?.data)
        }
    } catch (e: Exception) { Reply<PaymentCreateData>(false, -1, ApiClient.networkMessage(e), null) }
}
