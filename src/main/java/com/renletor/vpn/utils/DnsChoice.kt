package com.renletor.vpn.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Résolution du DNS de l'utilisateur (préférence [PrefsManager.dns]).
 * Valeurs : une IP (ex. "1.1.1.1"), [DEFAULT] (« 8.8.8.8 »), ou [NETWORK]
 * (utiliser le DNS du réseau courant, puis repli sur 8.8.8.8).
 */
object DnsChoice {
    const val NETWORK = "network"
    const val DEFAULT = "8.8.8.8"

    val isNetwork: Boolean get() = PrefsManager.dns.trim().equals(NETWORK, ignoreCase = true)

    /** IP DNS personnalisée, ou null en mode [NETWORK]. */
    val custom: String?
        get() {
            val v = PrefsManager.dns.trim()
            return if (v.isEmpty() || isNetwork) null else v
        }

    /**
     * DNS fournis par le réseau courant (via LinkProperties), filtrés : IPv4
     * uniquement, sans les adresses de boucle locale ni link-local.
     */
    fun networkServers(context: Context): List<String> = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val props = cm.activeNetwork?.let { cm.getLinkProperties(it) }
        (props?.dnsServers ?: emptyList())
            .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            .mapNotNull { it.hostAddress }
            .filter { it.indexOf(':') < 0 }            // IPv4 uniquement
    } catch (_: Exception) { emptyList() }

    /** Liste ordonnée de serveurs DNS, avec repli sur 8.8.8.8 puis 1.1.1.1. */
    fun lookupServers(networkDns: List<String>): List<String> {
        val preferred = if (isNetwork) networkDns else listOfNotNull(custom)
        val rest = if (isNetwork) emptyList() else networkDns
        return (preferred + rest + listOf(DEFAULT, "1.1.1.1")).distinct()
    }

    /** DNS utilisé dans le tunnel. */
    fun tunnelDns(): String = custom ?: DEFAULT

    /** Libellé lisible de la préférence. */
    fun label(): String = when {
        isNetwork -> "DNS du réseau"
        else -> custom ?: DEFAULT
    }
}
