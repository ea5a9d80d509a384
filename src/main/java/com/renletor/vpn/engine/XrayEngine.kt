package com.renletor.vpn.engine

import android.content.Context
import com.renletor.vpn.BuildConfig
import com.renletor.vpn.utils.AppLogger
import java.io.File

/**
 * Gère le cycle de vie du binaire Xray-core (processus fourni par NativeCore).
 * Xray écoute en SOCKS5 local sur [SOCKS_PORT].
 */
object XrayEngine {
    const val SOCKS_PORT = 10808
    private var proc: NativeProcess? = null
    val isRunning: Boolean get() = proc?.isAlive() == true

    /**
     * Démarre Xray avec la configuration [configJson] et attend que le port SOCKS soit à l'écoute.
     * Renvoie une erreur lisible en cas de binaire manquant ou d'échec, sinon null.
     */
    suspend fun start(context: Context, configJson: String): String? {
        val bin = NativeCore.xray(context) ?: return NativeCore.missing("Xray")
        // Only one tracked process at a time; killStale also covers xray processes that proc does
        // not hold.
        stop()
        // Nettoie les processus xray orphelins éventuels avant de lancer.
        NativeProcess.killStale(context, "xray")

        // The file only needs to exist at launch; it is deleted once the port answers or startup
        // fails.
        val cfg = File(context.filesDir, "xray_config.json").apply { writeText(configJson) }
        val cmd = NativeCore.command(bin, BuildConfig.XRAY_ARGS, mapOf("CONFIG" to cfg.absolutePath))
        val p = NativeProcess("xray", cmd, context.filesDir, mapOf("XRAY_LOCATION_ASSET" to context.filesDir.absolutePath))
        try {
            p.start(context)
        } catch (e: Exception) {
            cfg.delete()
            return EngineErrors.friendly("xray", e.message ?: "")
        }
        // Set before the wait so a stop() during it can kill the process.
        proc = p
        AppLogger.vpn("[Xray] processus lancé, attente du SOCKS 127.0.0.1:$SOCKS_PORT")

        // Waits up to 10 s and gives up early if the process exits.
        val ready = PortWaiter.waitForPort(SOCKS_PORT, 10_000) { p.isAlive() }
        cfg.delete()
        if (!ready) {
            // Output is read before stop() so the error detail survives.
            val detail = p.tail()
            p.stop()
            proc = null
            return EngineErrors.friendly("xray", detail)
        }
        AppLogger.vpn("[Xray] ✓ proxy SOCKS ouvert")
        return null
    }

    /** Dernière sortie capturée (diagnostic). */
    fun recentOutput(): String = try { proc?.problems() } catch (e: Exception) { null }.orEmpty()

    fun stop() { proc?.stop(); proc = null }
}
