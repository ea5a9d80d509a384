/*
 * Formats sizes, durations, remaining times and prices as short French-labelled strings, and
 * parses ISO-8601 timestamps to UTC milliseconds. The functions share no state; formatters are
 * created on each call.
 */
package com.renletor.vpn.utils

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object FormatUtils {

    fun formatBytes(bytes: Long): String = when {
        bytes < 1024L -> "$bytes o"
        // Units step by 1024, so 1536 bytes gives 1.5 Ko.
        bytes < 1024L * 1024 -> "%.1f Ko".format(bytes / 1024f)
        bytes < 1024L * 1024 * 1024 -> "%.2f Mo".format(bytes / (1024f * 1024))
        else -> "%.2f Go".format(bytes / (1024f * 1024 * 1024))
    }

    fun formatMb(mb: Long): String = when {
        mb < 1024L -> "$mb M"
        else -> "%.1f G".format(mb / 1024f)
    }

    fun formatDuration(seconds: Long): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        // Hours appear only when nonzero: 3725 gives 1:02:05, and 125 gives 02:05.
        return if (h > 0) "%d:%02d:%02d".format(h, m, s)
        else "%02d:%02d".format(m, s)
    }

    /** Parse une date ISO-8601 (décalage ±HH:MM optionnel juste après les secondes) → millis UTC */
    fun parseIsoMillis(iso: String?): Long? {
        // 19 is the length of yyyy-MM-ddTHH:mm:ss, so shorter input returns null.
        if (iso == null || iso.length < 19) return null
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            val base = fmt.parse(iso.substring(0, 19))?.time ?: return null
            var offsetMs = 0L
            // An offset is read only when its sign sits right at index 19, so fractions or a
            // trailing Z leave the time as UTC.
            if (iso.length >= 25 && (iso[19] == '+' || iso[19] == '-')) {
                val sign = if (iso[19] == '-') -1 else 1
                val oh = iso.substring(20, 22).toInt()
                val om = iso.substring(23, 25).toInt()
                // +02:00 gives 120 minutes, which is 7,200,000 ms, and subtracting it turns local
                // time into UTC.
                offsetMs = sign * (oh * 60 + om) * 60_000L
            }
            base - offsetMs
        } catch (_: Exception) { null }
    }

    /** Durée restante en jours, heures, minutes et secondes selon sa longueur. */
    fun formatRemaining(ms: Long): String {
        if (ms <= 0) return ""
        val totalSec = ms / 1000
        val days = totalSec / 86400
        val hours = (totalSec % 86400) / 3600
        val minutes = (totalSec % 3600) / 60
        val seconds = totalSec % 60
        return when {
            // 90,061,000 ms gives 1j1h1min, and seconds are dropped once days appear.
            days > 0 -> "${days}j${hours}h${minutes}min"
            hours > 0 -> "${hours}h${minutes}min ${seconds}s"
            minutes > 0 -> "${minutes}min ${seconds}s"
            else -> "${seconds}s"
        }
    }

    fun formatPrice(amount: Int): String {
        // The French locale groups thousands, so 15000 prints as 15 000.
        val f = NumberFormat.getIntegerInstance(Locale.FRANCE)
        return f.format(amount)
    }
}
