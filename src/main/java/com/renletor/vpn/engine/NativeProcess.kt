package com.renletor.vpn.engine

import android.content.Context
import com.renletor.vpn.utils.AppLogger
import java.io.File

/**
 * Petit gestionnaire de processus natif basé sur ProcessBuilder. Enregistre le PID
 * pour nettoyer un processus orphelin après un kill du système.
 */
class NativeProcess(
    private val name: String,
    private val command: List<String>,
    private val workDir: File,
    private val env: Map<String, String> = emptyMap()
) {
    private var process: Process? = null

    // Les dernières lignes de sortie du processus (dont ses erreurs), conservées pour un
    // diagnostic précis quand le tunnel ne démarre pas — au lieu d'un simple « a cessé ».
    private val tailLines = ArrayList<String>()

    /**
     * exitValue throws while the process is still running. A process that was never started or was
     * stopped counts as not alive.
     */
    fun isAlive(): Boolean = process?.let {
        try { it.exitValue(); false } catch (e: IllegalThreadStateException) { true }
    } ?: false

    fun start(context: Context) {
        val pb = ProcessBuilder(command)
        pb.directory(workDir)
        pb.redirectErrorStream(true)
        // These entries are added on top of the inherited environment and override keys with the
        // same name.
        pb.environment().putAll(env)
        val p = pb.start()
        process = p
        // The PID is saved before output is read, so killStale can find this process after the app
        // is killed. If the PID is unknown, -1 is written.
        pidFile(context, name).writeText(pidOf(p).toString())
        // Vide la sortie dans un thread daemon pour éviter le blocage du processus.
        Thread {
            try {
                p.inputStream.bufferedReader().forEachLine {
                    synchronized(tailLines) {
                        tailLines.add(it)
                        // Only the last 30 lines are kept; the oldest is dropped first.
                        if (tailLines.size > 30) tailLines.removeAt(0)
                    }
                    AppLogger.d("[$name] $it")
                }
            } catch (e: Exception) { /* fin du flux à l'arrêt du processus */ }
        }.apply { isDaemon = true }.start()
    }

    /** Les dernières lignes hors messages de routine — pour afficher la vraie cause. */
    fun problems(max: Int = 12): String = synchronized(tailLines) {
        // Skips routine lines containing " accepted " or "started", so the real error shows.
        tailLines.filter { !it.contains(" accepted ") && !it.contains("started") }
            .takeLast(max).joinToString(" | ")
    }

    /** Dernières lignes de sortie brutes, à défaut. */
    fun tail(): String = synchronized(tailLines) { tailLines.takeLast(4).joinToString(" | ") }

    fun stop() {
        // The PID file is left in place; killStale removes it on the next run.
        try { process?.destroy() } catch (e: Exception) {}
        process = null
    }

    companion object {
        private fun pidFile(context: Context, name: String) = File(context.filesDir, "$name.pid")

        /** Extrait le PID d'un Process (champ privé pid sur Android). */
        private fun pidOf(p: Process): Int = try {
            val f = p.javaClass.getDeclaredField("pid")
            f.isAccessible = true
            f.getInt(p)
        } catch (e: Exception) { -1 }

        /** Tue un processus orphelin repéré via son fichier PID, si son cmdline
         *  contient toujours le nom du paquet, puis supprime le fichier. */
        fun killStale(context: Context, name: String) {
            val pf = pidFile(context, name)
            try {
                if (!pf.exists()) return
                val pid = pf.readText().trim().toIntOrNull() ?: return
                // A PID of 1 or less covers the -1 written when the PID was unknown.
                if (pid <= 1) return
                val cmd = File("/proc/$pid/cmdline")
                // Checking the cmdline keeps a reused PID that belongs to another app from being
                // killed.
                if (cmd.exists() && cmd.readText().contains(context.packageName)) {
                    android.os.Process.killProcess(pid)
                    Thread.sleep(300)
                }
            } catch (e: Exception) {
                // ignore
            } finally {
                // The file is deleted in every case, so a stale PID is never used twice.
                pf.delete()
            }
        }
    }
}
