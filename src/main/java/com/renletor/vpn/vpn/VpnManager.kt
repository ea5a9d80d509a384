package com.renletor.vpn.vpn

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.renletor.vpn.services.RenletorVpnService
import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.utils.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** État du tunnel partagé par les écrans, les notifications et les services. */
object VpnManager {

    enum class VpnState { DISCONNECTED, CONNECTING, CONNECTED }

    private val _state = MutableStateFlow(VpnState.DISCONNECTED)
    val state: StateFlow<VpnState> get() = _state

    @Volatile var currentProfile: VpnProfile? = null
        private set

    /** Début de la connexion (ms), latence du tunnel (ms, -1 inconnue) et octets (envoi, réception). */
    @Volatile var connectedAt: Long = 0L
    @Volatile var pingMs: Int = -1
    @Volatile var traffic: Pair<Long, Long> = 0L to 0L

    /** Dernière erreur du tunnel (message lisible), effacée à chaque connexion. */
    @Volatile var lastError: String? = null

    /**
     * Connecte [profile] (l'autorisation VPN est déjà accordée par l'écran). Renvoie un message
     * d'erreur si le profil est invalide, sinon null.
     */
    fun connect(context: Context, profile: VpnProfile): String? {
        V2RayConfigBuilder.validate(profile)?.let { AppLogger.e("[VPN] $it"); return it }
        currentProfile = profile
        lastError = null
        _state.value = VpnState.CONNECTING
        AppLogger.vpn("[VPN] connexion à ${profile.name} (${profile.protocol})")
        ContextCompat.startForegroundService(context, service(context, RenletorVpnService.ACTION_CONNECT))
        return null
    }

    fun disconnect(context: Context) {
        AppLogger.vpn("[VPN] déconnexion demandée")
        context.startService(service(context, RenletorVpnService.ACTION_DISCONNECT))
        onServiceStopped()
    }

    /** Relance le tunnel sur le dernier profil (action « Reconnecter » des notifications). */
    fun reconnect(context: Context) {
        AppLogger.vpn("[VPN] reconnexion demandée")
        currentProfile?.let { connect(context, it) }
    }

    private fun service(context: Context, action: String) =
        Intent(context, RenletorVpnService::class.java).setAction(action)

    /** Appelé par le service quand le tunnel transmet du trafic. */
    fun onConnected() {
        connectedAt = System.currentTimeMillis()
        _state.value = VpnState.CONNECTED
    }

    /** Appelé quand le service du tunnel s'arrête : l'état repasse à DISCONNECTED. */
    fun onServiceStopped() {
        _state.value = VpnState.DISCONNECTED
        connectedAt = 0L
        pingMs = -1
        traffic = 0L to 0L
    }
}
