/*
 * Groups payment settings; payments and codes default to disabled, with XOF currency and no
 * gateways or plans.
 */
package com.renletor.vpn.models

data class PaymentsConfig(
    val enabled: Boolean = false,
    val codesEnabled: Boolean = false,
    val currency: String = "XOF",
    val gateways: List<PaymentGatewayItem> = emptyList(),
    val plans: List<PlanItem> = emptyList()
)
