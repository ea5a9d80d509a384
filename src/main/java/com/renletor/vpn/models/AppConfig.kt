package com.renletor.vpn.models

/** Config distante de l'app (GET config du panel). */
data class AppConfig(
    val serverTime: String? = null,
    val credits: CreditsInfo? = null,
    val support: SupportInfo? = null,
    val popup: PopupConfig? = null,
    val payments: PaymentsConfig? = null
)

data class CreditsInfo(val title: String = "", val text: String = "", val links: List<LinkItem> = emptyList())

data class SupportInfo(val text: String = "", val links: List<LinkItem> = emptyList())
