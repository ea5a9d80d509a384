package com.renletor.vpn.engine

import android.content.Context
import com.renletor.vpn.BuildConfig
import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.utils.AppLogger
import com.renletor.vpn.vpn.V2RayConfigBuilder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hysteria 2 : lance le binaire `hysteria` avec un proxy SOCKS local sur SOCKS_PORT.
 * `start` renvoie null au succès, sinon un message d'erreur (et le tunnel ne monte PAS).
 */
object HysteriaEngine {
    val SOCKS_PORT = 10808
    private var proc: NativeProcess? = null

    val isRunning: Boolean get() = proc?.isAlive() == true

    suspend fun start(context: Context, profile: VpnProfile): String? {
        val bin = NativeCore.hysteria(context) ?: return NativeCore.missing("Hysteria")
        // Any previous process is stopped first so two instances never compete for SOCKS_PORT.
        stop()
        // This also clears leftover "hysteria" processes this object no longer tracks.
        NativeProcess.killStale(context, "hysteria")
        val cfg = File(context.filesDir, "hysteria_config.yaml")
        // Résout le host du serveur sur le dispatcher IO.
        val serverIp = withContext(Dispatchers.IO) {
            V2RayConfigBuilder.resolveHost(profile.host)
        }
        // If serverIp is null, the builder dials profile.host.
        cfg.writeText(HysteriaConfigBuilder.build(profile, SOCKS_PORT, serverIp))
        val cmd = NativeCore.command(bin, BuildConfig.HYSTERIA_ARGS, mapOf("CONFIG" to cfg.absolutePath))
        val p = NativeProcess("hysteria", cmd, context.filesDir)
        // On launch failure the config is removed and proc stays null, so isRunning remains false.
        try { p.start(context) } catch (e: Exception) {
            cfg.delete(); return EngineErrors.friendly("hysteria", e.message.orEmpty())
        }
        proc = p
        AppLogger.vpn("[Hysteria] processus lancé, attente du SOCKS 127.0.0.1:$SOCKS_PORT")

        // Attend que le SOCKS écoute, tant que le processus reste vivant.
        val socksListening = PortWaiter.waitForPort(SOCKS_PORT, 10_000L) { p.isAlive() }
        // The config file is deleted whether or not the SOCKS port came up.
        cfg.delete()

        if (!socksListening) {
            // The output tail is read before stopping so the error detail is kept.
            val detail = p.tail()
            p.stop(); proc = null
            return EngineErrors.friendly("hysteria", detail)
        }
        AppLogger.vpn("[Hysteria] ✓ proxy SOCKS ouvert")
        return null  // null = prêt à l'emploi
    }

    fun stop() { proc?.stop(); proc = null }
}
