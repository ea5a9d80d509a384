package com.renletor.vpn.network

import com.google.gson.reflect.TypeToken
import com.renletor.vpn.models.ApiResponse
import com.renletor.vpn.models.PaymentCreateData

/** TypeToken<ApiResponse<PaymentCreateData>> pour la réponse de création de paiement. */
internal class CreatePaymentResponseType : TypeToken<ApiResponse<PaymentCreateData>>()
