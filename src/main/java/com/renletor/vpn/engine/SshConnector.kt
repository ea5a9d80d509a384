package com.renletor.vpn.engine

import com.jcraft.jsch.JSch
import com.jcraft.jsch.ProxyHTTP
import com.jcraft.jsch.Session
import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.models.VpnProtocol

/**
 * Connexion SSH via JSch, supportant les modes dérivés de SSH :
 *  - SSH Proxy : via un proxy HTTP CONNECT
 *  - SSH+SSL / SSH+SSL+Payload : tunnel TLS via [TlsSocketFactory]
 *    (SNI = v2ray_sni, ou le hostname s'il est vide ; payload envoyé en mode Payload)
 *  - autres modes : connexion TCP directe
 * Inclut la gestion des erreurs utilisateur-française.
 */
object SshConnector {

    /**
     * @param host hôte du serveur SSH (sert aussi de SNI si v2ray_sni est vide)
     */
    fun connect(
        profile: VpnProfile,
        host: String,
        port: Int,
        protocol: VpnProtocol?,
        timeoutMs: Int = 15000
    ): Session {
        val jsch = JSch()
        if (profile.sshPrivateKey.isNotBlank()) {
            jsch.addIdentity("key", profile.sshPrivateKey.toByteArray(Charsets.UTF_8), null, null)
        }
        val session = jsch.getSession(profile.sshUser, host, port)
        if (profile.sshPass.isNotEmpty()) session.setPassword(profile.sshPass)

        session.setConfig("StrictHostKeyChecking", "")
        // publickey d'abord, puis password/keyboard-interactive.
        session.setConfig("PreferredAuthentications",
            "publickey,password,keyboard-interactive")
        session.serverAliveInterval = 20000
        session.serverAliveCountMax = 3
        session.setDaemonThread(true)

        when (protocol) {
            VpnProtocol.SSH_PROXY -> {
                if (profile.sshProxyHost.isNotBlank() && profile.sshProxyPort > 0) {
                    session.setProxy(ProxyHTTP(profile.sshProxyHost, profile.sshProxyPort))
                }
            }
            VpnProtocol.SSH_SSL, VpnProtocol.SSH_SSL_PAYLOAD -> {
                // SNI : v2ray_sni s'il est renseigné, sinon le hostname
                val tlsSni = profile.v2raySni.ifBlank { host }
                val p = if (protocol == VpnProtocol.SSH_SSL_PAYLOAD) profile.payload else ""
                session.setSocketFactory(TlsSocketFactory(tlsSni, p))
            }
            else -> { /* connexion TCP directe */ }
        }

        session.connect(timeoutMs)
        return session
    }

    /** Traduit une SSH-Exception en message clair français. */
    fun friendlyError(e: Exception): String {
        val m = e.message ?: e.javaClass.simpleName
        return when {
            m.contains("Auth fail", true) ->
                "Authentification SSH refusée (identifiant ou mot de passe incorrect)."
            m.contains("timeout", true) ->
                "Le serveur SSH ne répond pas (délai dépassé)."
            m.contains("refused", true) ->
                "Connexion SSH refusée par le serveur (hôte ou port incorrect)."
            m.contains("UnknownHost", true) ->
                "Hôte introuvable : vérifie l'adresse du serveur."
            else -> "Connexion SSH impossible. Réessaie ou change de serveur."
        }
    }
}
