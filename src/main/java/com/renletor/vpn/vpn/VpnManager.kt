package com.renletor.vpn.vpn

import android.content.Context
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

    /**
     * Connecte [profile] (l'autorisation VPN est déjà accordée par l'écran). Renvoie un message
     * d'erreur si le profil est invalide, sinon null.
     */
    fun connect(context: Context, profile: VpnProfile): String? {
        V2RayConfigBuilder.validate(profile)?.let { AppLogger.e("[VPN] $it"); return it }
        currentProfile = profile
        _state.value = VpnState.CONNECTING
        AppLogger.vpn("[VPN] connexion à ${profile.name} (${profile.protocol})")
        return null
    }

    fun disconnect(context: Context) {
        AppLogger.vpn("[VPN] déconnexion demandée")
        onServiceStopped()
    }

    fun reconnect(context: Context) {
        AppLogger.vpn("[VPN] reconnexion demandée")
    }

    /** Appelé quand le service du tunnel s'arrête : l'état repasse à DISCONNECTED. */
    fun onServiceStopped() {
        _state.value = VpnState.DISCONNECTED
    }
}
