package com.renletor.vpn.models

/** Lien social ou de support ; kind choisit l'icône (telegram, whatsapp, email…). */
data class LinkItem(val kind: String = "", val label: String = "", val url: String = "")
