package com.renletor.vpn.engine

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Base64
import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.utils.AppLogger
import com.wireguard.android.backend.GoBackend
import java.net.InetAddress
import kotlinx.coroutines.delay

/**
 * Moteur d'exécution du tunnel WireGuard, basé sur wireguard-go
 * ([com.wireguard.android.backend.GoBackend], bibliothèque native libwg-go.so).
 * Objet global : une seule instance du tunnel.
 */
object WireGuardEngine {

    private const val IF_NAME = "renletor0"
    private var loaded = false

    /** Handle wireguard-go de la session en cours, ou [-1] si arrêté. */
    @Volatile
    private var handle: Int = -1

    val isRunning: Boolean get() = handle >= 0

    private fun loadLib(): Boolean {
        if (loaded) return true
        return try {
            System.loadLibrary("wg-go")
            loaded = true
            true
        } catch (t: Throwable) {
            AppLogger.e("[WireGuard] libwg-go.so introuvable : ${t.message}")
            false
        }
    }

    /**
     * Démarre le tunnel sur [tun] (le ParcelFileDescriptor de l'application). La clé privée est
     * fournie via la config UAPI (private_key hex) : c'est wireguard-go qui gère le handshake et le
     * chiffrement entièrement en userspace.
     */
    fun start(service: VpnService, tun: ParcelFileDescriptor, profile: VpnProfile): String? {
        // Every error path returns a readable message and a successful start returns null, the
        // same contract as XrayEngine.start.
        if (!loadLib()) return NativeCore.missing("WireGuard (libwg-go.so)")
        val uapi = try {
            buildUapiConfig(profile)
        } catch (e: IllegalArgumentException) {
            return "Profil WireGuard invalide : ${e.message}"
        }

        // detachFd() transfère la propriété du descripteur au moteur Go : côté Java on ne doit plus
        // fermer le PFD.
        val fd = tun.detachFd()
        val h = try {
            GoBackend.wgTurnOn(IF_NAME, fd, uapi)
        } catch (t: Throwable) {
            AppLogger.e("[WireGuard] wgTurnOn a levé une exception : ${t.message}")
            return "Moteur WireGuard indisponible : ${t.message ?: t.javaClass.simpleName}"
        }
        // A negative handle means wireguard-go refused the config; handle stays -1, so isRunning
        // remains false.
        if (h < 0) return "Démarrage WireGuard refusé (clés ou configuration invalides)."

        // Published only after a successful turn-on, so waitForHandshake and trafficBytes never
        // query a refused session.
        handle = h
        AppLogger.vpn("[WireGuard] ✓ tunnel démarré (handle=$h)")

        // Exempte du VPN les sockets UDP de wireguard-go : sans ça, le paquet chiffré vers le
        // serveur repasserait dans le tunnel.
        protectSocket(service, GoBackend.wgGetSocketV4(h))
        protectSocket(service, GoBackend.wgGetSocketV6(h))
        return null
    }

    private fun protectSocket(service: VpnService, fd: Int) {
        // A negative descriptor has no socket to exempt and is skipped; protect() failures are
        // only logged and do not stop the tunnel.
        if (fd < 0) return
        try {
            if (!service.protect(fd)) AppLogger.w("[WireGuard] protect() a refusé le socket $fd")
        } catch (e: Exception) {
            AppLogger.w("[WireGuard] protect() a échoué : ${e.message}")
        }
    }

    /**
     * Connecté = premier handshake réussi. Renvoie false si le timeout expire ou si le tunnel
     * est arrêté entre-temps.
     */
    suspend fun waitForHandshake(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Read once per pass: a concurrent stop() sets -1 and ends the wait with false.
            val h = handle
            if (h < 0) return false
            val cfg = try { GoBackend.wgGetConfig(h) } catch (e: Exception) { null }
            if (cfg != null && handshakeSeconds(cfg) > 0) return true
            // Polls every 300 ms, so a 10 000 ms timeout allows about 33 checks.
            delay(300)
        }
        return false
    }

    /** Octets échangés (rx, tx) remontés par wireguard-go, ou null. */
    fun trafficBytes(): Pair<Long, Long>? {
        val h = handle
        if (h < 0) return null
        val cfg = (try { GoBackend.wgGetConfig(h) } catch (e: Exception) { null }) ?: return null
        // Takes the first match, which with a single peer is that peer's counter; a missing field
        // counts as 0.
        val rx = Regex("rx_bytes=(\\d+)").find(cfg)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val tx = Regex("tx_bytes=(\\d+)").find(cfg)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        return rx to tx
    }

    /**
     * A missing or unparsable field yields 0, treated as no handshake yet.
     */
    private fun handshakeSeconds(uapiConfig: String): Long =
        Regex("last_handshake_time_sec=(\\d+)").find(uapiConfig)?.groupValues?.get(1)?.toLongOrNull() ?: 0L

    fun stop() {
        val h = handle
        // Cleared before wgTurnOff so readers see the tunnel stopped at once; a second stop() does
        // nothing.
        handle = -1
        if (h >= 0) {
            try {
                GoBackend.wgTurnOff(h)
            } catch (t: Throwable) {
                AppLogger.w("[WireGuard] wgTurnOff : ${t.message}")
            }
        }
    }

    fun version(): String? = if (loadLib()) try { GoBackend.wgVersion() } catch (t: Throwable) { null } else null

    /**
     * Construit la configuration UAPI utilisée par wireguard-go :
     *   private_key=<hex>, public_key=<hex du serveur>, endpoint, allowed_ip, persistent_keepalive
     * On envoie des clés hexadécimales (format UAPI officiel), converties depuis le Base64 stocké dans le profil.
     */
    private fun buildUapiConfig(p: VpnProfile): String {
        val privHex = base64ToHex(p.wgPrivateKey) ?: throw IllegalArgumentException("clé privée du client manquante ou invalide")
        val pubHex = base64ToHex(p.wgPublicKey) ?: throw IllegalArgumentException("clé publique du serveur manquante ou invalide")
        if (p.wgClientAddress.isBlank()) throw IllegalArgumentException("adresse client manquante (ex. 10.0.0.2/32)")

        // Order matters in UAPI: replace_peers must precede the first public_key, and every line
        // after public_key applies to that peer.
        val sb = StringBuilder()
        sb.append("private_key=").append(privHex).append('\n')
        // replace_peers : repart d'une liste de pairs propre (un seul serveur ici).
        sb.append("replace_peers=true\n")
        sb.append("public_key=").append(pubHex).append('\n')
        // Tunnel complet IPv4+IPv6 : tout passe dans le VPN.
        sb.append("allowed_ip=0.0.0.0/0\n")
        sb.append("allowed_ip=::/0\n")
        // L'endpoint doit être une IP littérale : on résout le nom de domaine avant de le passer au
        // tunnel. IPv6 → entre crochets.
        val ip = try {
            // Blocking DNS lookup; any failure, including a null address, becomes the same
            // message.
            InetAddress.getByName(p.host.trim()).hostAddress ?: throw IllegalArgumentException("x")
        } catch (e: Exception) {
            throw IllegalArgumentException("serveur introuvable (vérifiez la connexion internet)")
        }
        // For example, 2001:db8::1 with port 51820 gives [2001:db8::1]:51820.
        val endpoint = if (ip.contains(':')) "[$ip]" else ip
        sb.append("endpoint=").append(endpoint).append(':').append(p.port).append('\n')
        // Keepalive : maintient la session NAT.
        sb.append("persistent_keepalive_interval=25\n")
        // preshared_key est facultatif.
        if (p.wgPresharedKey.isNotBlank()) {
            val pskHex = base64ToHex(p.wgPresharedKey) ?: throw IllegalArgumentException("clé pré-partagée invalide")
            sb.append("preshared_key=").append(pskHex).append('\n')
        }
        return sb.toString()
    }

    private fun base64ToHex(key: String): String? {
        val trimmed = key.trim()
        if (trimmed.isEmpty()) return null
        val bytes = try {
            Base64.decode(trimmed, Base64.DEFAULT)
        } catch (e: Exception) {
            return null
        }
        // A 44-character Base64 key decodes to 32 bytes and becomes 64 hex characters.
        if (bytes.size != 32) {
            AppLogger.e("[WireGuard] clé invalide : ${bytes.size} octets au lieu de 32")
            return null
        }
        // Negative bytes format as unsigned, so -1 gives "ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
