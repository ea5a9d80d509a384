/*
 * Builds a speed-test dialog entirely in code and runs three measurements in turn against the
 * endpoints under base: latency, download throughput and upload throughput. show assembles the
 * views, and its start button launches a coroutine on a main-thread scope. That coroutine runs
 * latency, download and upload one after another on the IO dispatcher, sharing one OkHttpClient
 * from buildClient. Download and upload report interim rates through a callback that posts gauge
 * updates back to the main thread, and every measurement returns -1 on failure so the UI can show
 * a dash. Dismissing the dialog cancels the scope, which cancels a running test.
 */
package com.renletor.vpn.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.renletor.vpn.R
import com.renletor.vpn.engine.XrayEngine
import com.renletor.vpn.vpn.VpnManager
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Test de vitesse lancé à la main : latence, débit descendant et débit
 * montant. Quand le VPN est connecté (hors WireGuard), les mesures passent
 * par le proxy SOCKS5 local 10808.
 *
 * Utilise les points de terminaison publics de Cloudflare.
 * Le réglage système renletor.speedtest_url remplace leur adresse de base (serveur de remplacement).
 */
object SpeedTestDialog {

    /**
     * A getter, so the property is read again on every request; changing it between runs changes
     * the next target without reopening the dialog.
     */
    private val base get() = System.getProperty("renletor.speedtest_url") ?: "https://speed.cloudflare.com"

    fun show(activity: Activity) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dp = { v: Int -> UiKit.dp(activity, v) }
        // SupervisorJob keeps one failed child from cancelling the whole scope. Dispatchers.Main
        // lets the test coroutine touch views directly. The scope lives until dismissal.
        val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(22), dp(22), dp(18))
            background = UiKit.rounded(
                UiKit.color(activity, R.color.bg_card),
                radiusDp = 24,
                ctx = activity,
                stroke = UiKit.color(activity, R.color.card_stroke),
            )
        }

        root.addView(TextView(activity).apply {
            text = "Test de vitesse"
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(UiKit.color(activity, R.color.text_primary))
        }, UiKit.lp(activity, 0, 2))

        // Read only once when the dialog opens, so the subtitle does not follow later VPN state
        // changes. buildClient reads the state again on each run.
        val viaVpn = VpnManager.state.value == VpnManager.VpnState.CONNECTED
        root.addView(TextView(activity).apply {
            text = if (viaVpn) "Mesure à travers le VPN" else "Mesure sur la connexion directe"
            textSize = 12f
            setTextColor(UiKit.color(activity, R.color.text_secondary))
        }, UiKit.lp(activity, 0, 14))

        val gauge = TextView(activity).apply {
            text = "0.0"
            textSize = 54f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(UiKit.color(activity, R.color.accent_cyan))
        }
        root.addView(gauge, UiKit.lp(activity))

        val unitLbl = TextView(activity).apply {
            text = "Mb/s"
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(UiKit.color(activity, R.color.text_secondary))
        }
        root.addView(unitLbl, UiKit.lp(activity, 0, 6))

        val phase = TextView(activity).apply {
            text = "Prêt"
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(UiKit.color(activity, R.color.text_primary))
        }
        root.addView(phase, UiKit.lp(activity, 0, 14))

        // Trois petites tuiles de valeurs (ping / descendant / montant)
        val metrics = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // Adds a tile to the metrics row with zero width and weight 1, so the three tiles split
        // the row equally. It returns only the value TextView, because that is all the caller
        // updates.
        fun metricTile(label: String): TextView {
            val box = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(6), dp(10), dp(6), dp(10))
                background = UiKit.rounded(UiKit.color(activity, R.color.bg_secondary), 14, activity)
            }
            val v = TextView(activity).apply {
                text = "—"
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setTextColor(UiKit.color(activity, R.color.text_primary))
            }
            box.addView(v)
            box.addView(TextView(activity).apply {
                text = label
                textSize = 11f
                gravity = Gravity.CENTER
                setTextColor(UiKit.color(activity, R.color.text_secondary))
            })
            metrics.addView(box, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(3); marginEnd = dp(3)
            })
            return v
        }
        val tvPing = metricTile("Latence (ms)")
        val tvDown = metricTile("Descendant")
        val tvUp = metricTile("Montant")
        root.addView(metrics, UiKit.lp(activity, 0, 16))

        // Holds the running test; the guard below ignores taps while it is active, on top of the
        // button being disabled.
        var job: Job? = null
        // lateinit because the click lambda refers to the button it is passed to while that button
        // is still being created.
        lateinit var startBtn: Button
        startBtn = UiKit.button(activity, "Lancer le test", primary = true, icon = R.drawable.ic_speed) {
            if (job?.isActive == true) return@button
            startBtn.isEnabled = false
            tvPing.text = "—"; tvDown.text = "—"; tvUp.text = "—"
            gauge.text = "0.0"
            // Launched in the dialog's scope, so dismissing the dialog cancels it.
            job = scope.launch {
                try {
                    // Built per run so the proxy choice reflects the VPN state at the moment the
                    // test starts, not when the dialog opened.
                    val client = buildClient()
                    phase.text = "Latence…"
                    val ping = withContext(Dispatchers.IO) { latency(client) }
                    tvPing.text = if (ping >= 0) ping.toString() else "—"

                    phase.text = "Réception…"
                    val down = withContext(Dispatchers.IO) {
                        // onTick runs on the IO thread inside download. This launch uses the
                        // withContext block's scope, so each gauge update is a child posted to
                        // Main, and withContext waits for those children before returning.
                        download(client) { mbps -> launch(Dispatchers.Main) { gauge.text = "%.1f".format(mbps) } }
                    }
                    tvDown.text = if (down >= 0) "%.1f".format(down) else "—"

                    phase.text = "Envoi…"
                    val up = withContext(Dispatchers.IO) {
                        upload(client) { mbps -> launch(Dispatchers.Main) { gauge.text = "%.1f".format(mbps) } }
                    }
                    tvUp.text = if (up >= 0) "%.1f".format(up) else "—"

                    // Each measurement reports failure as a negative value; only when both
                    // throughputs failed is the run declared impossible.
                    if (down < 0 && up < 0) {
                        phase.text = "Test impossible. Vérifie ta connexion."
                    } else {
                        // The gauge settles on download when it succeeded, otherwise on upload,
                        // e.g. down = -1.0 and up = 12.34 shows "12.3".
                        gauge.text = "%.1f".format(if (down >= 0) down else up)
                        phase.text = "Terminé"
                    }
                } catch (t: CancellationException) {
                    throw t // laisse la coroutine être annulée proprement
                } catch (_: Exception) {
                    // latency, download and upload each catch their own exceptions and return -1.
                    // This branch therefore covers only failures outside them, such as in
                    // buildClient.
                    phase.text = "Test interrompu. Réessaie."
                } finally {
                    // Runs on success, failure and cancellation alike, so the button is re-enabled
                    // and relabelled whichever way the run ends.
                    startBtn.isEnabled = true
                    startBtn.text = "Relancer"
                }
            }
        }
        root.addView(startBtn, UiKit.lp(activity, 0, 8))
        root.addView(
            UiKit.button(activity, "Fermer", primary = false) { dialog.dismiss() },
            UiKit.lp(activity),
        )

        dialog.setContentView(root)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog takes 90% of the screen width, e.g. 1080 px gives 972 px, with height
            // fitting the content.
            setLayout((activity.resources.displayMetrics.widthPixels * 0.90).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Covers every way of closing the dialog (button, back, outside tap), so no test coroutine
        // outlives it.
        dialog.setOnDismissListener { scope.cancel() }
        dialog.show()
    }

    private fun buildClient(): OkHttpClient {
        val cfg = VpnManager.currentProfile
        // Needs both a connected state and a current profile; WireGuard profiles keep direct
        // routing.
        val useSocks = VpnManager.state.value == VpnManager.VpnState.CONNECTED
            && cfg != null
            && cfg.protocol != "WIREGUARD"
        // VPN connecté hors WireGuard : passage par le proxy SOCKS5 local 10808.
        return OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .apply {
                // Without this branch the client uses default routing, i.e. the direct connection
                // or the system VPN route.
                if (useSocks) {
                    proxy(
                        Proxy(
                            Proxy.Type.SOCKS,
                            InetSocketAddress("127.0.0.1", XrayEngine.SOCKS_PORT),
                        )
                    )
                }
            }
            .build()
    }

    /**
     * Times three requests for a zero-byte download, reading each full response, and keeps the
     * fastest. Failed attempts are skipped. For example, 48 ms, 31 ms and a failure give 31; three
     * failures give -1.
     */
    private fun latency(client: OkHttpClient): Int {
        var best = Int.MAX_VALUE
        repeat(3) {
            try {
                val t0 = System.nanoTime()
                client.newCall(
                    Request.Builder().url("$base/__down?bytes=0").build()
                ).execute().use { it.body?.bytes() }
                // Integer division truncates, so 31.9 ms becomes 31.
                val ms = ((System.nanoTime() - t0) / 1_000_000).toInt()
                if (ms < best) best = ms
            } catch (_: Exception) {
            }
        }
        return if (best == Int.MAX_VALUE) -1 else best
    }

    /**
     * Asks for 100,000,000 bytes but stops reading after about 8 s, returning the average Mb/s
     * over the elapsed time. It returns -1 for a missing body, zero bytes read or any exception.
     */
    private fun download(client: OkHttpClient, onTick: (Double) -> Unit): Double {
        return try {
            val resp = client.newCall(
                Request.Builder().url("$base/__down?bytes=100000000").build()
            ).execute()
            resp.use { r ->
                val stream = r.body?.byteStream() ?: return -1.0
                val buf = ByteArray(65536)
                var total = 0L
                val t0 = System.nanoTime()
                var lastTick = t0
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    total += n
                    val now = System.nanoTime()
                    // Throttles onTick to at most one call per 200 ms, so the UI thread isn't
                    // flooded with gauge updates.
                    if (now - lastTick > 200_000_000L) { // ~5 refresh/s
                        lastTick = now
                        onTick(mbps(total, now - t0))
                    }
                    // Checked only after a read completes, so a run can exceed 8 s by the duration
                    // of one read, bounded by the 15 s read timeout.
                    if (now - t0 > 8_000_000_000L) break // 8s max
                }
                val dt = System.nanoTime() - t0
                if (total == 0L) -1.0 else mbps(total, dt)
            }
        } catch (_: Exception) {
            -1.0
        }
    }

    /**
     * Streams the same 64 KiB chunk until 25,000,000 bytes or 6 s. Because whole chunks are
     * written, a full run sends 382 chunks = 25,034,752 bytes.
     */
    private fun upload(client: OkHttpClient, onTick: (Double) -> Unit): Double {
        return try {
            val chunk = ByteArray(65536)
            var sent = 0L
            val target = 25_000_000L // ~25 Mo, 6 s max ci-dessous
            val t0 = System.nanoTime()
            var lastTick = t0
            val body = object : RequestBody() {
                override fun contentType() = "application/octet-stream".toMediaType()
                override fun writeTo(sink: BufferedSink) {
                    while (sent < target) {
                        sink.write(chunk)
                        sent += chunk.size
                        val now = System.nanoTime()
                        if (now - lastTick > 200_000_000L) {
                            lastTick = now
                            // Flushes before reporting, so the buffered data is handed to the
                            // connection before the rate based on sent is shown.
                            sink.flush()
                            onTick(mbps(sent, now - t0))
                        }
                        if (now - t0 > 6_000_000_000L) break
                    }
                }
            }
            // The response body is never read. The result comes only from sent and the elapsed
            // time.
            client.newCall(
                Request.Builder().url("$base/__up").post(body).build()
            ).execute().close()
            // Measured after execute returns, so dt also includes the wait for the server's
            // response after the last byte.
            val dt = System.nanoTime() - t0
            if (sent == 0L) -1.0 else mbps(sent, dt)
        } catch (_: Exception) {
            -1.0
        }
    }

    /**
     * Converts to megabits per second: bytes × 8 / 1e6 / seconds. For example, 12,500,000 bytes in
     * 2e9 ns gives 100 Mb / 2 s = 50.0. A zero or negative duration returns 0 instead of dividing
     * by zero.
     */
    private fun mbps(bytes: Long, nanos: Long): Double {
        if (nanos <= 0) return 0.0
        return (bytes * 8.0) / 1_000_000.0 / (nanos / 1_000_000_000.0)
    }
}
