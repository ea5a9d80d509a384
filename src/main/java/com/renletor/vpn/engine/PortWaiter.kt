package com.renletor.vpn.engine

import kotlinx.coroutines.delay
import java.net.InetSocketAddress
import java.net.Socket

object PortWaiter {
    /**
     * Attend qu'un port TCP local accepte des connexions.
     * Retourne true si prêt, false sur timeout OU si le process est mort.
     */
    suspend fun waitForPort(
        port: Int,
        timeoutMs: Long,
        stillAlive: () -> Boolean = { true }
    ): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (!stillAlive()) return false
            try {
                Socket().use { s ->
                    s.connect(InetSocketAddress("", port), 300)
                    return true
                }
            } catch (_: Exception) {
                delay(200)
            }
        }
        return false
    }
}
