/*
 * Runs a screen that keeps changing the phone's public IPv4 address until it matches one of the
 * user's target patterns or an attempt limit runs out. Start validates the targets, refuses while
 * the VPN is connected or connecting, saves the inputs and launches search() on lifecycleScope, so
 * its view updates run on the main thread while network and shell work move to Dispatchers.IO.
 * Each round reads the public IP, checks it with IpMatcher, then has the address changed: by
 * toggling airplane mode through su when a root shell answers, otherwise by asking the user to do
 * it while waitForNewIp polls. The same Start button, held in job, also stops the search.
 */
package com.renletor.vpn.activities

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.renletor.vpn.R
import com.renletor.vpn.utils.AppLogger
import com.renletor.vpn.utils.IpMatcher
import com.renletor.vpn.utils.MenuUi
import com.renletor.vpn.utils.PrefsManager
import com.renletor.vpn.utils.ThemeManager
import com.renletor.vpn.utils.UiKit
import com.renletor.vpn.vpn.VpnManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Recherche d'IP précise.
 *
 * L'opérateur donne une liste d'IP voulues (exactes, début d'IP, plage CIDR ou joker
 * via [IpMatcher]). L'app lit l'IP publique, et si elle ne fait pas partie de la
 * liste, elle change d'IP en relançant le réseau (mode avion : en automatique via
 * root, ou manuel avec surveillance du changement d'IP) jusqu'à obtenir une IP cible
 * ou d'épuiser le nombre d'essais donné.
 */
class IpFinderActivity : AppCompatActivity() {

    /**
     * Each service gets 5 s to connect and 5 s to read, so one publicIp() call with every service
     * failing can block for tens of seconds, which is why it only runs on Dispatchers.IO.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * These views are assigned in build(), which onCreate calls before any click can reach
     * toggle(), stop() or search().
     */
    private lateinit var etTargets: EditText
    private lateinit var etAttempts: EditText
    private lateinit var tvIp: TextView
    private lateinit var tvCount: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvHistory: TextView
    private lateinit var btnStart: Button
    private lateinit var btnAirplane: Button

    /**
     * Holds the running search; toggle() treats an active job as "running" and stops it instead of
     * starting a second one.
     */
    private var job: Job? = null
    /**
     * Newest IP first, trimmed to six entries by remember().
     */
    private val history = ArrayDeque<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.applySystemBars(this)
        build()
    }

    private fun build() {
        fun dp(v: Int) = UiKit.dp(this, v)

        val scroll = ScrollView(this).apply {
            setBackgroundColor(UiKit.color(this@IpFinderActivity, R.color.bg_primary))
            isFillViewport = true
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(32))
        }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        // Pads the scroll view by the system bar insets so content clears the status and
        // navigation bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, ins ->
            val b = ins.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, b.top, 0, b.bottom); ins
        }

        root.addView(UiKit.button(this, "Retour", false, R.drawable.ic_back) { finish() }, UiKit.lp(this, 0, 16))
        root.addView(UiKit.text(this, "Recherche d'IP précise", 24f, R.color.text_primary, true), UiKit.lp(this, 0, 6))
        root.addView(
            UiKit.text(this, "Indique les IP voulues (une par ligne). L'app change d'IP en relançant le réseau jusqu'à en obtenir une de la liste.", 14f, R.color.text_secondary),
            UiKit.lp(this, 0, 16),
        )

        root.addView(MenuUi.section(this, "IP RECHERCHÉES"))
        // Prefilled from preferences; toggle() saves the text back only when a search actually
        // starts.
        etTargets = field("Ex : 41.138.10.5\n41.138.\n41.138.0.0/16", multiline = true).also {
            it.setText(PrefsManager.getIpFinderTargets())
            root.addView(it, UiKit.lp(this, 0, 4))
        }
        root.addView(
            UiKit.text(this, "Formats : IP exacte, début d'IP (41.138.), joker (41.138.*.5) ou plage (41.138.0.0/16).", 12f, R.color.text_secondary),
            UiKit.lp(this, 0, 14),
        )

        root.addView(MenuUi.section(this, "ESSAIS MAXIMUM"))
        // Number-only keyboard; the value is still parsed and clamped in toggle() because the
        // field may be empty.
        etAttempts = field("30").apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(PrefsManager.getIpFinderMaxAttempts().toString())
            root.addView(this, UiKit.lp(this@IpFinderActivity, 0, 16))
        }

        // Statut en direct.
        val card = MenuUi.card(this)
        tvIp = UiKit.text(this, "IP actuelle : —", 16f, R.color.text_primary, true)
        tvCount = UiKit.text(this, "Essais : 0", 13f, R.color.text_secondary)
        tvStatus = UiKit.text(this, "Prêt.", 14f, R.color.accent_cyan)
        tvHistory = UiKit.text(this, "", 12f, R.color.text_secondary)
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            addView(tvIp); addView(tvCount, UiKit.lp(this@IpFinderActivity, 2, 8))
            addView(tvStatus, UiKit.lp(this@IpFinderActivity, 0, 8)); addView(tvHistory)
        })
        root.addView(card, UiKit.lp(this, 0, 16))

        btnStart = UiKit.button(this, "Démarrer la recherche", true, R.drawable.ic_search) { toggle() }
        root.addView(btnStart, UiKit.lp(this, 0, 8))

        // If the airplane-mode settings screen cannot be opened, the general wireless settings are
        // shown instead; the button stays hidden until search() falls back to manual mode.
        btnAirplane = UiKit.button(this, "Ouvrir le mode avion", false, R.drawable.ic_airplane) {
            try { startActivity(Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)) }
            catch (_: Exception) { startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) }
        }.apply { visibility = View.GONE }
        root.addView(btnAirplane, UiKit.lp(this))
    }

    /**
     * Builds the styled input; multiline switches to a top-aligned, at least three-line text
     * field.
     */
    private fun field(hint: String, multiline: Boolean = false) = EditText(this).apply {
        this.hint = hint; textSize = 14f
        setTextColor(UiKit.color(this@IpFinderActivity, R.color.text_primary))
        setHintTextColor(UiKit.color(this@IpFinderActivity, R.color.text_hint))
        background = UiKit.rounded(UiKit.color(this@IpFinderActivity, R.color.bg_card), 14, this@IpFinderActivity,
            UiKit.color(this@IpFinderActivity, R.color.card_stroke))
        setPadding(UiKit.dp(context, 14), UiKit.dp(context, 12), UiKit.dp(context, 14), UiKit.dp(context, 12))
        if (multiline) { minLines = 3; gravity = Gravity.TOP; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
    }

    private fun toggle() {
        if (job?.isActive == true) { stop("Recherche arrêtée."); return }
        val targets = IpMatcher.parseTargets(etTargets.text.toString())
        // Every parsed line must be a valid target; one bad line blocks the whole start.
        if (targets.isEmpty() || targets.any { !IpMatcher.isValidTarget(it) }) {
            tvStatus.text = "Entre au moins une IP valide (chiffres, points, * ou /)."; return
        }
        // A connected VPN would make the services report the VPN server's address instead of the
        // network's own.
        if (VpnManager.state.value == VpnManager.VpnState.CONNECTED ||
            VpnManager.state.value == VpnManager.VpnState.CONNECTING) {
            tvStatus.text = "Déconnecte d'abord le VPN : la recherche porte sur l'IP de ton réseau."
            return
        }
        // Examples: empty or "abc" gives 30, "0" gives 1, "1000" gives 500.
        val max = (etAttempts.text.toString().toIntOrNull() ?: 30).coerceIn(1, 500)
        PrefsManager.setIpFinderTargets(etTargets.text.toString())
        PrefsManager.setIpFinderMaxAttempts(max)
        // Keeps the screen on for the whole search; stop() and found() clear the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        btnStart.text = "Arrêter"
        history.clear(); tvHistory.text = ""
        // The coroutine is tied to this activity's lifecycle and is also cancelled in onDestroy().
        job = lifecycleScope.launch { search(targets, max) }
    }

    private fun stop(msg: String) {
        // Also called from inside search() when it ends; it returns right after, so cancelling its
        // own job has no further effect there.
        job?.cancel(); window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        btnStart.text = "Démarrer la recherche"; btnAirplane.visibility = View.GONE
        tvStatus.text = msg
    }

    private suspend fun search(targets: List<String>, max: Int) {
        tvStatus.text = "Lecture de l'IP actuelle…"
        // Root is checked once per search, so granting root during a run does not switch modes.
        val root = withContext(Dispatchers.IO) { Root.available() }
        // A null first read is not an error: the loop skips the match check and goes straight to
        // changing the address.
        var ip = withContext(Dispatchers.IO) { publicIp() }
        var attempt = 0
        try {
            while (true) {
                if (ip != null) {
                    tvIp.text = "IP actuelle : $ip"; remember(ip)
                    // Repeats of the same address are still added to the history.
                    if (IpMatcher.matches(ip, targets)) { found(ip); return }
                }
                // The limit is checked before counting, so with max = 3 the initial IP plus up to
                // three changed IPs are tested before giving up.
                if (attempt >= max) { stop("Aucune IP trouvée en $max essais. Tu peux relancer."); return }
                attempt++
                tvCount.text = "Essais : $attempt / $max"
                // Root mode never breaks out of the loop; if no new IP shows up, the round still
                // counts as an attempt and the next one starts.
                if (root) {
                    tvStatus.text = "Changement d'IP (mode avion)…"
                    // The phone stays in airplane mode for 2.5 s before the radio is re-enabled,
                    // also when stop() or onDestroy() cancels the search in between.
                    try {
                        withContext(Dispatchers.IO) { Root.airplane(true) }
                        delay(2500)
                    } finally { withContext(NonCancellable + Dispatchers.IO) { Root.airplane(false) } }
                    // Attend une nouvelle IP (différente de la précédente), jusqu'à 30 s.
                    ip = waitForNewIp(ip, 30_000)
                } else {
                    btnAirplane.visibility = View.VISIBLE
                    tvStatus.text = "Active puis désactive le mode avion, je surveille le changement d'IP."
                    // In manual mode a null result, meaning no service answered at the final
                    // check, ends the loop and shows the "no change" message.
                    ip = waitForNewIp(ip, 120_000) ?: break
                }
            }
            stop("Pas de changement détecté. Réessaie.")
        } catch (e: CancellationException) { throw e }
          catch (e: Exception) { AppLogger.d("[IpFinder] ${e.javaClass.simpleName}"); stop("Recherche interrompue.") }
    }

    /** Attend qu'une IP différente de [old] apparaisse, ou expire après [timeoutMs]. */
    private suspend fun waitForNewIp(old: String?, timeoutMs: Long): String? {
        // Wall-clock timing covers the request time as well: with 30 000 ms and instant requests,
        // polls run at 1.5 s, 3 s … 28.5 s, 19 in all, plus the final read.
        val t0 = System.currentTimeMillis()
        delay(1500)
        while (System.currentTimeMillis() - t0 < timeoutMs) {
            val now = withContext(Dispatchers.IO) { publicIp() }
            // A null answer, meaning the network is still down, is not treated as a change and
            // polling goes on.
            if (now != null && now != old) return now
            delay(1500)
        }
        // After the timeout one last read is returned as is; it may equal old or be null, and
        // callers decide what that means.
        return withContext(Dispatchers.IO) { publicIp() }
    }

    private fun remember(ip: String) {
        // Example: with six entries stored, a seventh IP is placed first and the oldest one is
        // dropped.
        history.addFirst(ip); while (history.size > 6) history.removeLast()
        tvHistory.text = "Dernières IP :\n" + history.joinToString("\n")
    }

    private fun publicIp(): String? {
        // Services are tried in this order. The first valid answer wins, and null means all
        // failed.
        // The system setting renletor.ip_urls (comma-separated) replaces the list.
        val urls = System.getProperty("renletor.ip_urls")?.split(",")
            ?: listOf("https://api.ipify.org", "https://ipv4.icanhazip.com", "https://checkip.amazonaws.com")
        // Each URL gets its own synchronous request; a failure or an answer that is not an address
        // moves on to the next one.
        for (u in urls) {
            try {
                val r = http.newCall(Request.Builder().url(u).build()).execute()
                // use closes the response whether or not the body can be read; a missing body
                // becomes an empty string, which fails the pattern below.
                val t = r.use { (it.body?.string() ?: "").trim() }
                // The body must be exactly four dot-separated groups of one to three digits, so an
                // HTML page or an IPv6 address is rejected.
                if (t.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))) return t
            } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Resets the screen like stop() without cancelling the job; search() returns right after
     * calling this.
     */
    private fun found(ip: String) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        btnStart.text = "Démarrer la recherche"; btnAirplane.visibility = View.GONE
        tvStatus.text = "IP trouvée : $ip"
        AppLogger.vpn("[IpFinder] IP cible obtenue")
        try { val v = getSystemService(Vibrator::class.java)
            // Vibrates for 600 ms, using VibrationEffect where the platform supports it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v?.vibrate(VibrationEffect.createOneShot(600, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") v?.vibrate(600) } catch (_: Exception) {}
        notifyFound(ip)
    }

    private fun notifyFound(ip: String) {
        // Nothing is posted when the user has turned notifications off for the app.
        val nm = NotificationManagerCompat.from(this); if (!nm.areNotificationsEnabled()) return
        val ch = "renletor_ipfinder"
        // Channels exist only from Android O on; creating an existing channel again changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(ch, "Recherche d'IP", NotificationManager.IMPORTANCE_HIGH))
        // Tapping the notification returns to this screen; SINGLE_TOP reuses an instance already
        // on top of the stack.
        val n = NotificationCompat.Builder(this, ch).setSmallIcon(R.drawable.ic_stat_hood)
            .setContentTitle("IP trouvée").setContentText(ip).setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, IpFinderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE)).build()
        // The fixed ID means a later find replaces the earlier notification; a missing
        // notification permission is swallowed here.
        try { nm.notify(3001, n) } catch (_: SecurityException) {}
    }

    override fun onDestroy() { super.onDestroy(); job?.cancel() }

    /** Helpers root (mode avion programmatique). */
    private object Root {
        /**
         * Root counts as present only if "id" run through su prints uid=0 within 3 s; a missing
         * su, a refusal or a timeout all give false.
         */
        fun available(): Boolean {
            val o = sh("id", 3000) ?: return false
            return o.contains("uid=0")
        }
        /**
         * The connectivity command is tried first; if it times out or prints an "unknown"/"error"
         * message (either case), the global setting is written and the airplane-mode broadcast is
         * sent instead.
         */
        fun airplane(enable: Boolean) {
            val v = if (enable) "enable" else "disable"; val raw = if (enable) "1" else "0"
            val out = sh("cmd connectivity airplane-mode $v", 5000)
            if (out == null || out.contains("Unknown", true) || out.contains("Error", true)) {
                sh("settings put global airplane_mode_on $raw; am broadcast -a android.intent.action.AIRPLANE_MODE --ez state $enable", 6000)
            }
        }
        /**
         * stderr is merged into the output, so error text reaches airplane()'s check. A reader
         * thread enforces the timeout: if it is still reading after timeoutMs, the process is
         * destroyed and null is returned.
         */
        private fun sh(cmd: String, timeoutMs: Long): String? {
            return try {
                val p = ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start()
                var out: String? = null
                val t = Thread { try { out = p.inputStream.bufferedReader().readText() } catch (_: Exception) {} }
                t.start(); t.join(timeoutMs)
                if (t.isAlive) { p.destroy(); null } else out
            } catch (_: Exception) { null }
        }
    }
}
