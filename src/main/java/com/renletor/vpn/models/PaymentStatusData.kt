/*
 * Reports a payment's state, which defaults to "pending"; token, user, reason and checkoutUrl stay
 * null unless supplied.
 */
package com.renletor.vpn.models

data class PaymentStatusData(
    val status: String = "pending",
    val token: String? = null,
    val user: UserInfo? = null,
    val reason: String? = null,
    val amountXof: Int = 0,
    val currency: String = "XOF",
    val planName: String = "",
    val method: String = "",
    val checkoutUrl: String? = null
)
