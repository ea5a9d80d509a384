package com.renletor.vpn.utils

import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Journal de l'app, affiché dans l'onglet Journal (les 500 dernières entrées). */
object AppLogger {

    enum class Level { INFO, WARN, ERROR, VPN, SSH, STATS, DEBUG }

    data class LogEntry(val timestamp: String, val level: Level, val message: String)

    private const val MAX = 500
    private val entries = ArrayList<LogEntry>()
    private val live = MutableLiveData<List<LogEntry>>(emptyList())
    val logs: LiveData<List<LogEntry>> get() = live

    fun i(msg: String) = add(Level.INFO, msg)
    fun d(msg: String) = add(Level.DEBUG, msg)
    fun w(msg: String) = add(Level.WARN, msg)
    fun e(msg: String) = add(Level.ERROR, msg)
    fun vpn(msg: String) = add(Level.VPN, msg)
    fun ssh(msg: String) = add(Level.SSH, msg)
    fun stats(msg: String) = add(Level.STATS, msg)

    private fun add(level: Level, msg: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val snapshot = synchronized(entries) {
            entries.add(LogEntry(time, level, msg))
            if (entries.size > MAX) entries.removeAt(0)
            entries.toList()
        }
        runCatching { Log.println(if (level == Level.ERROR) Log.ERROR else Log.INFO, "RenleTor", msg) }
        publish(snapshot)
    }

    fun clearLogs() = publish(synchronized(entries) { entries.clear(); emptyList() })

    /** Texte du journal (une ligne par entrée), sans le debug sauf [includeDebug]. */
    fun getLogsAsText(includeDebug: Boolean = false): String = synchronized(entries) {
        entries.filter { includeDebug || (it.level != Level.DEBUG && it.level != Level.STATS) }
            .joinToString("\n") { "${it.timestamp} [${it.level}] ${it.message}" }
    }

    private fun publish(list: List<LogEntry>) {
        if (Looper.myLooper() == Looper.getMainLooper()) live.value = list else live.postValue(list)
    }
}
