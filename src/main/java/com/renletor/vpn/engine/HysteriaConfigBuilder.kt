package com.renletor.vpn.engine

import com.renletor.vpn.models.VpnProfile

/** Génère la config YAML du client Hysteria 2 à partir d'un profil. */
object HysteriaConfigBuilder {
    fun build(profile: VpnProfile, socksPort: Int, serverIp: String? = null): String {
        val sb = StringBuilder()
        // Backslashes are escaped before quotes; the reverse order would double the backslash
        // added in front of each quote.
        fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

        // On dial l'IP résolue du serveur si elle est fournie (IPv6 entre crochets),
        // sinon le nom d'hôte ; le SNI TLS garde le vrai nom.
        val dialHost = when {
            // An IPv6 literal gets brackets so the port separator stays unambiguous, e.g. "::1"
            // with port 443 gives "[::1]:443".
            serverIp != null -> if (serverIp.contains(':')) "[$serverIp]" else serverIp
            else -> profile.host
        }
        sb.append("server: \"").append(esc(dialHost)).append(':').append(profile.port).append("\"\n")
        // The auth line is omitted when blank.
        if (profile.udpAuth.isNotBlank())
            sb.append("auth: \"").append(esc(profile.udpAuth)).append("\"\n")

        // TLS : SNI = nom du serveur pour que le handshake matche le certificat.
        val sni = profile.v2raySni.ifBlank { profile.host }
        sb.append("tls:\n")
        sb.append("  sni: \"").append(esc(sni)).append("\"\n")
        sb.append("  insecure: false\n")

        // The obfs section is emitted only when a password is set.
        if (profile.udpObfs.isNotBlank()) {
            sb.append("obfs:\n")
            sb.append("  type: salamander\n")
            sb.append("  salamander:\n")
            sb.append("    password: \"").append(esc(profile.udpObfs)).append("\"\n")
        }

        sb.append("socks5:\n")
        // The listener binds to loopback only.
        sb.append("  listen: 127.0.0.1:").append(socksPort).append('\n')
        sb.append("lazy: true\n")
        return sb.toString()
    }
}
