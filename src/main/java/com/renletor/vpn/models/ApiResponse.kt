package com.renletor.vpn.models

/** Enveloppe commune des réponses du panel : {success, message, data}. */
data class ApiResponse<T>(val success: Boolean = false, val message: String? = null, val data: T? = null)
