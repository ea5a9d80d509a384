/*
 * Pairs a gateway id with its display label; both default to empty strings.
 */
package com.renletor.vpn.models

data class PaymentGatewayItem(
    val id: String = "",
    val label: String = ""
)
