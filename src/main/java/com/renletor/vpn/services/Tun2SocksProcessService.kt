/*
 * Hosts the native tun2socks engine behind a Messenger. A MSG_START message carries the tun
 * descriptor and the argument list, and handleStart puts the descriptor number into the arguments
 * and starts the engine on its own thread. Progress is reported only through a text file in
 * filesDir, which moves through starting, running and exited:<code>, or holds an error text.
 * onDestroy stops the engine, closes the kept descriptor and kills the process.
 */
package com.renletor.vpn.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import android.os.ParcelFileDescriptor
import com.ZalvaRel.tun2socks.Tun2Socks
import java.io.File

/**
 * Service tun2socks piloté par [Messenger].
 *
 * Message [MSG_START] : data = Bundle{ ParcelFileDescriptor "tun", String[] "args" } ;
 * dans "args", [FD_TOKEN] est remplacé par le fd numérique de "tun".
 * L'état est écrit dans [statusFile].
 */
class Tun2SocksProcessService : Service() {

    companion object {
        const val MSG_START = 1
        const val EXTRA_ARGS = "args"
        const val EXTRA_TUN = "tun"
        const val FD_TOKEN = "@TUNFD@"
        fun statusFile(context: Context) = File(context.filesDir, "tun2socks.status")
    }

    private var tunPfd: ParcelFileDescriptor? = null

    /**
     * The handler runs on the main looper, so handleStart runs on the main thread; unknown message
     * codes return false.
     */
    private val messenger = Messenger(
        Handler(Looper.getMainLooper()) { msg ->
            when (msg.what) {
                MSG_START -> {
                    handleStart(msg.data)
                    true
                }
                else -> false
            }
        }
    )

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    private fun handleStart(data: Bundle?) {
        // classLoader nécessaire pour désérialiser le ParcelFileDescriptor
        data?.classLoader = ParcelFileDescriptor::class.java.classLoader
        val pfd = data?.getParcelable<ParcelFileDescriptor>(EXTRA_TUN)
        val args = data?.getStringArray(EXTRA_ARGS)
        if (pfd == null || args == null) {
            writeStatus("error:arguments-manquants")
            return
        }
        // Kept so the descriptor stays open while the engine uses its number; it is closed in
        // onDestroy.
        tunPfd = pfd
        // For example, args ["--tunfd", "@TUNFD@"] with fd 42 become ["--tunfd", "42"]; only
        // elements equal to the whole token are replaced.
        val resolvedArgs = args.map { if (it == FD_TOKEN) pfd.fd.toString() else it }.toTypedArray()
        writeStatus("starting")
        // The run happens off the main looper thread, and as a daemon thread it does not keep the
        // process alive.
        Thread({ runTun2Socks(resolvedArgs) }, "tun2socks").apply { isDaemon = true }.start()
    }

    private fun runTun2Socks(args: Array<String>) {
        if (!Tun2Socks.load()) {
            writeStatus("error:libtun2socks.so-introuvable")
            return
        }
        writeStatus("running")
        val code = Tun2Socks.start_tun2socks(args)
        writeStatus("exited:$code")
    }

    /**
     * Write failures are ignored, so the file may keep an earlier status.
     */
    private fun writeStatus(s: String) {
        try {
            statusFile(this).writeText(s)
        } catch (e: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        // Arrêt de tun2socks, fermeture du tun puis fin du processus
        try { Tun2Socks.stopTun2Socks() } catch (e: Throwable) {}
        try { tunPfd?.close() } catch (e: Exception) {}
        tunPfd = null
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
