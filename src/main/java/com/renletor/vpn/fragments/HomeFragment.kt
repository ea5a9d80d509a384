/*
 * Shows the connect screen and redraws it every second from VpnManager, PrefsManager and
 * SessionManager state for as long as the view exists. A tap on connect does one of four things:
 * it disconnects, sends the user to the profiles tab, refuses a premium server without valid
 * premium access, or asks Android for VPN permission before calling VpnManager.connect. The
 * profile that waits on that permission is kept in pending. Both the login result and the trial
 * result end with a render, so the login card and the trial button hide once a session is stored.
 */
package com.renletor.vpn.fragments

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renletor.vpn.R
import com.renletor.vpn.activities.LoginActivity
import com.renletor.vpn.activities.MainActivity
import com.renletor.vpn.models.AppUpdate
import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.network.ApiClient
import com.renletor.vpn.utils.FormatUtils
import com.renletor.vpn.utils.NetworkIpUtil
import com.renletor.vpn.utils.PrefsManager
import com.renletor.vpn.utils.SecurityUtils
import com.renletor.vpn.utils.SessionManager
import com.renletor.vpn.vpn.VpnManager
import com.renletor.vpn.vpn.VpnManager.VpnState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Accueil : bouton de connexion, état, serveur choisi, statistiques, réseau, temps restant. */
class HomeFragment : Fragment() {

    /**
     * Set in onCreateView; render and showChangelog return early while it is null.
     */
    private var root: View? = null
    /**
     * Set just before the permission check, so the permission callback knows which profile to
     * connect.
     */
    private var pending: VpnProfile? = null
    /**
     * Kept so that an update received before the view exists can be shown in onViewCreated.
     */
    private var changelog: AppUpdate? = null

    /**
     * The launchers are registered as field initialisers, because the result API requires
     * registration before the fragment is started.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val p = pending ?: return@registerForActivityResult
        // Any result other than RESULT_OK is treated as a refusal.
        if (res.resultCode == Activity.RESULT_OK) connect(p)
        else Toast.makeText(context, getString(R.string.vpn_permission_denied), Toast.LENGTH_SHORT).show()
    }

    /**
     * The login result code is ignored; render reads the stored session either way.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { render() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false).also { root = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnConnect).setOnClickListener { onConnectTap() }
        view.findViewById<View>(R.id.cardServer).setOnClickListener { (activity as? MainActivity)?.navigateTo("profiles") }
        view.findViewById<View>(R.id.btnLogin).setOnClickListener { loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java)) }
        view.findViewById<View>(R.id.btnTrial).setOnClickListener { startTrial() }
        // Shows an update that arrived before the view was created.
        changelog?.let { showChangelog(it) }
        // Tied to the view lifecycle, so the loop ends when the view is destroyed; it keeps the
        // status, traffic, ping and timers current.
        viewLifecycleOwner.lifecycleScope.launch {
            while (true) { render(); delay(1000) }
        }
    }

    /** Carte des nouveautés d'une version plus récente (trouvée par MainActivity.checkUpdate). */
    fun showChangelog(up: AppUpdate) {
        // Stored before the root check so it is still there when onViewCreated runs.
        changelog = up
        val v = root ?: return
        // A blank changelog leaves the card hidden.
        if (up.changelog.isBlank()) return
        v.findViewById<TextView>(R.id.tvChangelog).text = "Nouveautés ${up.versionName} : ${up.changelog}"
        v.findViewById<View>(R.id.cardChangelog).isVisible = true
    }

    /**
     * Falls back to the first profile when the saved id is not in the list; the result is null
     * only when there are no profiles.
     */
    private fun selected(): VpnProfile? = PrefsManager.allProfiles.let { all -> all.firstOrNull { it.id == PrefsManager.lastUsedProfileId } ?: all.firstOrNull() }

    private fun onConnectTap() {
        // In any state other than DISCONNECTED, CONNECTING included, the button disconnects.
        if (VpnManager.state.value != VpnState.DISCONNECTED) { VpnManager.disconnect(requireContext()); render(); return }
        val p = selected() ?: run { (activity as? MainActivity)?.navigateTo("profiles"); return }
        val user = PrefsManager.getUserInfo()
        // A premium server needs a login, a premium user and remaining time above zero; free
        // servers skip this check.
        if (p.isPremium && (!PrefsManager.isLoggedIn() || user?.isPremium != true || SessionManager.remainingMs(user) <= 0)) {
            // A logged-in user gets the no-premium message; a guest is asked to log in.
            Toast.makeText(context, getString(if (PrefsManager.isLoggedIn()) R.string.guest_no_premium else R.string.login_to_premium), Toast.LENGTH_LONG).show()
            return
        }
        pending = p
        // prepare returns an intent only when the user still has to consent; null means permission
        // is already granted.
        val ask = VpnService.prepare(requireContext())
        if (ask != null) vpnPermission.launch(ask) else connect(p)
    }

    private fun connect(p: VpnProfile) {
        // A non-null return is an error message to show; null means the start was accepted.
        VpnManager.connect(requireContext(), p)?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
        render()
    }

    private fun startTrial() {
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            val r = ApiClient.startTrial(SecurityUtils.getHWID(ctx))
            // Both token and user must be present; a partial reply is treated as a failure.
            val token = r.data?.token; val user = r.data?.user
            if (r.ok && token != null && user != null) SessionManager.applyAuth(token, user)
            else Toast.makeText(ctx, r.message ?: getString(R.string.error_network), Toast.LENGTH_SHORT).show()
            render()
        }
    }

    private fun render() {
        val v = root ?: return
        val state = VpnManager.state.value
        // The dot is "on" for both CONNECTED and CONNECTING; only the text tells them apart.
        val (text, dot) = when (state) {
            VpnState.CONNECTED -> R.string.status_connected to R.drawable.bg_status_dot_on
            VpnState.CONNECTING -> R.string.status_connecting to R.drawable.bg_status_dot_on
            VpnState.DISCONNECTED -> R.string.status_disconnected to R.drawable.bg_status_dot_off
        }
        // The last error is shown only while disconnected, so it is hidden as soon as a new
        // attempt starts.
        val error = VpnManager.lastError.takeIf { state == VpnState.DISCONNECTED }
        v.findViewById<TextView>(R.id.tvStatus).text = error?.let { "${getString(R.string.status_error)} : $it" } ?: getString(text)
        v.findViewById<View>(R.id.statusDot).setBackgroundResource(dot)
        v.findViewById<Button>(R.id.btnConnect).apply {
            this.text = getString(if (state == VpnState.DISCONNECTED) R.string.connect else R.string.disconnect)
            setBackgroundResource(when (state) {
                VpnState.CONNECTED -> R.drawable.bg_button_disconnect
                VpnState.CONNECTING -> R.drawable.bg_button_connecting
                VpnState.DISCONNECTED -> R.drawable.bg_button_connect
            })
        }
        val p = selected()
        v.findViewById<TextView>(R.id.tvServerName).text = p?.name ?: getString(R.string.select_server)
        v.findViewById<TextView>(R.id.tvServerMeta).text = p?.let { (if (it.isPremium) "Premium" else "Gratuit") + " · " + it.protocol.replace('_', ' ') }.orEmpty()
        // traffic is a pair: first holds the upload bytes and second the download bytes.
        val up = VpnManager.traffic
        val on = state == VpnState.CONNECTED
        // A negative pingMs means nothing has been measured yet, so a dash is shown.
        v.findViewById<TextView>(R.id.tvPing).text = "${getString(R.string.ping)} " + if (on && VpnManager.pingMs >= 0) "${VpnManager.pingMs} ms" else "—"
        v.findViewById<TextView>(R.id.tvUpload).text = "${getString(R.string.upload)} " + if (on) FormatUtils.formatBytes(up.first) else "—"
        v.findViewById<TextView>(R.id.tvDownload).text = "${getString(R.string.download)} " + if (on) FormatUtils.formatBytes(up.second) else "—"
        val net = NetworkIpUtil.localIp(requireContext())
        v.findViewById<TextView>(R.id.tvNetLabel).text = net.label
        v.findViewById<TextView>(R.id.tvNetIp).text = net.ip ?: "—"
        val user = PrefsManager.getUserInfo()
        val left = if (PrefsManager.isLoggedIn()) SessionManager.remainingMs(user) else 0L
        // Elapsed session time takes priority while connected. For example, connectedAt set 90,000
        // ms ago gives formatDuration(90). Guests get left = 0, so their line is empty when not
        // connected.
        v.findViewById<TextView>(R.id.tvTimeLeft).text = when {
            on && VpnManager.connectedAt > 0 -> FormatUtils.formatDuration((System.currentTimeMillis() - VpnManager.connectedAt) / 1000)
            left > 0 -> "${getString(R.string.free_time_left)} : ${FormatUtils.formatRemaining(left)}"
            else -> ""
        }
        v.findViewById<View>(R.id.cardLogin).isVisible = !PrefsManager.isLoggedIn()
        v.findViewById<View>(R.id.btnTrial).isVisible = !PrefsManager.isLoggedIn()
    }
}
