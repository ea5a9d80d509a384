/*
 * Scans the device's non-VPN networks and returns one local IP with a French label for its
 * transport. A cellular network is returned as soon as one qualifies. Otherwise the first Wi-Fi or
 * Ethernet match is kept as a fallback, and a null IP with an offline label comes back when
 * nothing qualifies.
 */
package com.renletor.vpn.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address

/**
 * Détecte l'IP locale et le type de réseau actif (Wi-Fi / mobile).
 * Ignore les interfaces du tunnel VPN.
 */
object NetworkIpUtil {

    data class Info(val ip: String?, val label: String)

    fun localIp(context: Context): Info {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return Info(null, "Réseau indisponible")
        var fallback: Info? = null

        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            // Skipping VPN transports keeps the tunnel's own address out of the result.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue

            // Cellular is tested first, so a network reporting both cellular and Wi-Fi gets the
            // mobile label; any other transport is skipped.
            val label = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Données mobiles"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                else -> continue
            }

            val lp = cm.getLinkProperties(network) ?: continue
            // Prefers a non-loopback IPv4 address, then falls back to any non-loopback one, such
            // as IPv6.
            val addr = lp.linkAddresses
                .map { it.address }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?: lp.linkAddresses.map { it.address }
                    .firstOrNull { !it.isLoopbackAddress }
                ?: continue

            // Drops an IPv6 scope suffix, e.g. "fe80::1%wlan0" becomes "fe80::1".
            val ip = addr.hostAddress?.substringBefore('%') ?: continue
            val info = Info(ip, label)
            if (label == "Données mobiles") return info
            if (fallback == null) fallback = info
        }
        return fallback ?: Info(null, "Hors ligne")
    }
}
