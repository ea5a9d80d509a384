/*
 * Passes the binder from a service connection into a CompletableDeferred so that a coroutine can
 * await it. complete takes effect only on the first call, and disconnection is ignored.
 */
package com.renletor.vpn.services

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.CompletableDeferred

/** Récupère le binder du service tun2socks. */
internal class Tun2SocksConnection(
    private val ready: CompletableDeferred<IBinder>,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        ready.complete(service)
    }
    override fun onServiceDisconnected(name: ComponentName?) { /* non utilisé */ }
}
