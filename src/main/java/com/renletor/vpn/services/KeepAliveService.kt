/*
 * Runs a background loop that wakes every 30 seconds and calls VpnManager.onServiceStopped
 * whenever VpnManager reports DISCONNECTED. The loop lives in a coroutine scope that onDestroy
 * cancels.
 */
package com.renletor.vpn.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.renletor.vpn.vpn.VpnManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class KeepAliveService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Returns null, so clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scope.launch {
            while (true) {
                delay(30_000L)
                checkAndRestore()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which starts
        // the loop again.
        return START_STICKY
    }

    private fun checkAndRestore() {
        val state = VpnManager.state.value
        if (state == VpnManager.VpnState.DISCONNECTED) {
            VpnManager.onServiceStopped()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
