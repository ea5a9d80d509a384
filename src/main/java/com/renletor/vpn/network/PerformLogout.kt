package com.renletor.vpn.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Déconnexion : prévient le serveur, réussit toujours. */
suspend fun ApiClient.logout(): Result<Boolean> = withContext(Dispatchers.IO) {
    try {
        // The status is ignored, so a non-2xx reply still counts as success.
        client.newCall(post("/api/auth/logout", emptyMap<String, String>())).execute().close()
        Result.success(true)
    } catch (e: Exception) {
        // Erreur réseau ignorée : on déconnecte quand même côté client.
        Result.success(true)
    }
}
