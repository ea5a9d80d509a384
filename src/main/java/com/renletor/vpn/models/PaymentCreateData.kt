/*
 * Describes a created payment; every field has a default, so missing values become empty strings,
 * zero or XOF.
 */
package com.renletor.vpn.models

data class PaymentCreateData(
    val reference: String = "",
    val amountXof: Int = 0,
    val currency: String = "XOF",
    val planName: String = "",
    val durationMinutes: Int = 0,
    val method: String = "",
    val checkoutUrl: String = ""
)
