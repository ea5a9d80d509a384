package com.renletor.vpn.models

/** Offre payante ; amountXof est le montant attendu par createPayment. */
data class PlanItem(
    val id: Int = 0,
    val name: String = "",
    val durationMinutes: Int = 0,
    val amountXof: Int = 0
)
