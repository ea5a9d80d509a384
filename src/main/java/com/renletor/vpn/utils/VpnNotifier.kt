package com.renletor.vpn.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.renletor.vpn.R
import com.renletor.vpn.activities.MainActivity
import com.renletor.vpn.services.VpnActionReceiver

/**
 * Connection-state notifications for the VPN.
 *
 * Three states, each a compact heads-up card with Stop / Reconnect actions:
 *   - connected  → "Connecté"           (auto-dismisses after a beat)
 *   - unstable   → "Connexion instable"
 *   - lost       → "Connexion perdue"
 *
 * Nothing is posted when notifications are disabled for the app, so the calls are safe
 * to make unconditionally.
 */
object VpnNotifier {

    private const val CHANNEL_EVENTS = "renletor_events"
    private const val ID_EVENT = 2001

    /** Creates the high-importance events channel (idempotent). */
    private fun ensureChannel(ctx: Context) {
        // Channels exist only on API 26+. Earlier versions rely on the priority set on the
        // builder. Creating an existing channel again keeps the user's settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val ch = NotificationChannel(
            CHANNEL_EVENTS, "État de la connexion", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Connexion établie, instable ou perdue"
            setShowBadge(false)
        }
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(ch)
    }

    /** A PendingIntent that broadcasts the given VPN action to [VpnActionReceiver]. */
    fun actionIntent(ctx: Context, action: String, req: Int): PendingIntent {
        // The request code and action identify the PendingIntent. FLAG_UPDATE_CURRENT updates an
        // existing match in place.
        return PendingIntent.getBroadcast(
            ctx, req,
            Intent(ctx, VpnActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** Builds and posts a state card (replaces the previous one). */
    private fun post(
        ctx: Context,
        title: String,
        text: String,
        stop: Boolean,
        reconnect: Boolean,
        autoCancelMs: Long
    ) {
        // Every intent and system call below uses the application context, never the caller's
        // context.
        val app = ctx.applicationContext
        val nm = NotificationManagerCompat.from(app)
        // When notifications are off, this returns before the channel is even created.
        if (!nm.areNotificationsEnabled()) return  // notifications disabled → silent no-op
        ensureChannel(app)

        val open = PendingIntent.getActivity(
            app, 0, Intent(app, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val b = NotificationCompat.Builder(app, CHANNEL_EVENTS)
            .setSmallIcon(R.drawable.ic_stat_hood)
            .setColor(ContextCompat.getColor(app, R.color.accent_blue))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
        // Distinct request codes, 11 and 12, keep the Stop and Reconnect intents separate.
        if (stop) b.addAction(R.drawable.ic_stop, "Arrêter", actionIntent(app, VpnActionReceiver.ACTION_STOP, 11))
        if (reconnect) b.addAction(R.drawable.ic_replay, "Reconnecter", actionIntent(app, VpnActionReceiver.ACTION_RECONNECT, 12))
        // Zero means no timeout, so the card stays until tapped, replaced or cleared. For example,
        // 15_000 removes it after 15 s. The timeout only takes effect on API 26+.
        if (autoCancelMs > 0) b.setTimeoutAfter(autoCancelMs)

        try {
            // Every state shares ID_EVENT, so each post replaces the previous card instead of
            // stacking.
            nm.notify(ID_EVENT, b.build())
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS missing — ignore.
        }
    }

    /** "Connecté" — brief positive confirmation when a tunnel comes up. */
    fun showConnected(ctx: Context, serverName: String) =
        post(ctx, "Connecté", "Tu es protégé via « $serverName ».", stop = true, reconnect = true, autoCancelMs = 15_000)

    /** "Connexion instable" — the connection responds poorly. */
    fun showUnstable(ctx: Context) =
        post(ctx, "Connexion instable", "La connexion répond mal. Tu peux la relancer.", stop = true, reconnect = true, autoCancelMs = 0)

    /** "Connexion perdue" — the tunnel went down. */
    fun showLost(ctx: Context) =
        post(ctx, "Connexion perdue", "Le VPN s'est interrompu. Touche Reconnecter pour reprendre.", stop = false, reconnect = true, autoCancelMs = 0)

    fun clear(ctx: Context) {
        // Cancelling an ID that is not showing does nothing. runCatching also drops any other
        // failure.
        runCatching { NotificationManagerCompat.from(ctx.applicationContext).cancel(ID_EVENT) }
    }
}
