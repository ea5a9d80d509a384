/*
 * Starts a native DNSTT client that carries traffic over DNS to a local port, then opens an SSH
 * session through that port with SshConnector. startAndConnect tries each resolver in turn: it
 * restarts the process, waits for the port and attempts SSH, returning the first session that
 * works. The running process sits in one shared field, so only one relay exists at a time and stop
 * clears it.
 */
package com.renletor.vpn.engine

import android.content.Context
import com.jcraft.jsch.Session
import com.renletor.vpn.BuildConfig
import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.models.VpnProtocol
import com.renletor.vpn.utils.AppLogger
import com.renletor.vpn.utils.DnsChoice

object DnsttEngine {

    const val LOCAL_PORT = 22220
    private var proc: NativeProcess? = null

    val isRunning: Boolean get() = proc?.isAlive() == true

    suspend fun startAndConnect(context: Context, profile: VpnProfile): Result {
        val dnstt = NativeCore.dnstt(context)
            ?: return Result(null, NativeCore.missing("DNSTT"))
        if (profile.slowdnsNs.isBlank() || profile.slowdnsKey.isBlank())
            return Result(null, "Profil SlowDNS incomplet : domaine NS ou clé publique manquant.")

        // Processes left over from earlier runs are killed before any attempt.
        NativeProcess.killStale(context, "dnstt")

        // DNSTT passe par chacun des résolveurs du réseau actif et expose le
        // tunnel sur un port local, où JSch ouvre ensuite la session SSH.
        val candidates = DnsChoice.lookupServers(DnsChoice.networkServers(context))
        var lastError = "DNSTT n'a pas pu établir le relais."
        for (resolver in candidates) {
            // Every attempt listens on the same LOCAL_PORT, so the previous candidate's process is
            // stopped first.
            stop()
            AppLogger.vpn("[SlowDNS] tentative de connexion…")
            val cmd = NativeCore.command(
                dnstt,
                BuildConfig.DNSTT_ARGS,
                mapOf(
                    "RESOLVER" to resolver,
                    "PUBKEY" to profile.slowdnsKey.trim(),
                    "NS" to profile.slowdnsNs.trim(),
                    "LISTEN" to "127.0.0.1:$LOCAL_PORT"
                )
            )
            val p = NativeProcess("dnstt", cmd, context.filesDir)
            try { p.start(context) } catch (e: Exception) {
                lastError = EngineErrors.friendly("dnstt", e.message ?: "")
                continue
            }
            proc = p
            // Waits up to 8 seconds for the port and gives up early if the process dies. The
            // process's last output then becomes the error.
            if (!PortWaiter.waitForPort(LOCAL_PORT, 8_000) { p.isAlive() }) {
                lastError = EngineErrors.friendly("dnstt", p.tail())
                continue
            }
            try {
                // On success the process stays running in proc, and the caller must call stop when
                // the session ends.
                return Result(
                    SshConnector.connect(profile, "127.0.0.1", LOCAL_PORT, VpnProtocol.SLOWDNS, 25_000),
                    null
                )
            } catch (e: Exception) {
                lastError = SshConnector.friendlyError(e)
                AppLogger.w("[SlowDNS] $lastError")
            }
        }
        // When every resolver fails, the last error is returned. With no candidates at all, the
        // default message is returned.
        stop()
        return Result(null, lastError)
    }

    fun stop() { proc?.stop(); proc = null }

    class Result(val session: Session?, val error: String?)
}
