package com.renletor.vpn.network

import com.google.gson.reflect.TypeToken
import com.renletor.vpn.models.ApiResponse

/** TypeToken<ApiResponse<Object>> pour la réponse de l'annulation de paiement. */
internal class CancelPaymentResponseType : TypeToken<ApiResponse<Any?>>()
