/*
 * Suspends until the deferred receives a binder, such as the one Tun2SocksConnection delivers.
 */
package com.renletor.vpn.services

import android.os.IBinder
import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitTunnelBinder(ready: CompletableDeferred<IBinder>): IBinder = ready.await()
