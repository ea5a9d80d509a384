package com.renletor.vpn.network

/** Résultat d'un appel au panel ; httpCode vaut -1 quand aucune réponse HTTP n'est arrivée. */
data class Reply<T>(val ok: Boolean, val httpCode: Int, val message: String?, val data: T?)
