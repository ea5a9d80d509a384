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
