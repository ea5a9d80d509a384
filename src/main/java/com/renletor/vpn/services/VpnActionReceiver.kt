/*
 * Handles the reconnect and stop broadcasts. Each one clears the VPN notification through
 * VpnNotifier, then asks VpnManager to reconnect or disconnect; other actions are ignored.
 */
package com.renletor.vpn.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renletor.vpn.utils.VpnNotifier
import com.renletor.vpn.vpn.VpnManager

/**
 * Réception des actions Reconnecter / Arrêter.
 */
class VpnActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_RECONNECT = "com.renletor.vpn.action.RECONNECT"
        const val ACTION_STOP      = "com.renletor.vpn.action.STOP"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_RECONNECT -> {
                VpnNotifier.clear(context)
                VpnManager.reconnect(context)
            }
            ACTION_STOP -> {
                VpnNotifier.clear(context)
                VpnManager.disconnect(context)
            }
        }
    }
}
