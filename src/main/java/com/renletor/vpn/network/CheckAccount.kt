package com.renletor.vpn.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Envoie le débit (téléversé / téléchargé) et l'état du tunnel au serveur.
 * Essaie d'abord via le TUNNEL si possible ; si cela échoue (code -1), on bascule
 * sur la connexion directe comme fallback. Renvoie un AccountCheck.
 */
suspend fun checkAccount(
    uploadMb: Double,
    downloadMb: Double,
    vpnActive: Boolean,
    profileId: Int?
): ApiClient.AccountCheck = withContext(Dispatchers.IO) {
    val payload = mutableMapOf<String, Any?>(
        "uploadMb" to uploadMb,
        "downloadMb" to downloadMb,
        "vpn" to vpnActive
    )
    // profileId is sent only while the VPN is active and the id is positive; null, zero or
    // negative ids are left out.
    if (vpnActive && profileId != null && profileId > 0) payload["profileId"] = profileId

    // 1ère tentative via le TUNNEL, uniquement si ApiClient l'indique
    var r: ApiClient.AccountCheck = ApiClient.AccountCheck(-1, null)
    if (ApiClient.viaTunnel) {
        val tunnelClient = PinnedHttpClient.build(true)
        r = ApiClient.heartbeatOnce(tunnelClient, payload)
    }
    // Fallback : connexion directe si le tunnel n'a pas répondu
    if (r.code == -1) {
        r = ApiClient.heartbeatOnce(ApiClient.client, payload)
    }
    r
}
