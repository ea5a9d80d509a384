/*
 * Builds the Menu tab entirely in code: account card, settings, tools and about entries, stacked
 * in one vertical LinearLayout inside a ScrollView. render clears and rebuilds every view from the
 * current PrefsManager and SessionManager state. Because of this, each setting change calls render
 * again instead of updating a single view. render also runs on resume and whenever MainActivity
 * shows the tab again, since hiding and showing a fragment does not call onResume.
 */
package com.renletor.vpn.fragments

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renletor.vpn.R
import com.renletor.vpn.activities.CreditsActivity
import com.renletor.vpn.activities.IpFinderActivity
import com.renletor.vpn.activities.MainActivity
import com.renletor.vpn.engine.NativeCore
import com.renletor.vpn.network.ApiClient
import com.renletor.vpn.utils.DnsChoice
import com.renletor.vpn.utils.FormatUtils
import com.renletor.vpn.utils.MenuUi
import com.renletor.vpn.utils.PrefsManager
import com.renletor.vpn.utils.RingProgressView
import com.renletor.vpn.utils.SecurityUtils
import com.renletor.vpn.utils.SessionManager
import com.renletor.vpn.utils.SpeedTestDialog
import com.renletor.vpn.utils.UiKit
import kotlinx.coroutines.launch

/** Onglet Menu : compte, réglages DNS et anti-pub, outils, mises à jour. */
class MenuFragment : Fragment() {

    /**
     * Created in onCreateView; render relies on it being set.
     */
    private lateinit var content: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(ctx, 16), UiKit.dp(ctx, 16), UiKit.dp(ctx, 16), UiKit.dp(ctx, 24))
        }
        return ScrollView(ctx).apply {
            setBackgroundColor(UiKit.color(ctx, R.color.bg_primary))
            addView(content)
        }
    }

    /**
     * Also refreshes the menu after returning from an activity started here, such as the IP finder
     * or the credits screen.
     */
    override fun onResume() { super.onResume(); render() }

    override fun onHiddenChanged(hidden: Boolean) { super.onHiddenChanged(hidden); if (!hidden) render() }

    private fun render() {
        // Returns when the fragment is detached, for example if a dialog callback fires after it
        // has left its activity.
        val ctx = context ?: return
        content.removeAllViews()
        content.addView(UiKit.text(ctx, "Menu", 22f, R.color.text_primary, true), UiKit.lp(ctx, 0, 8))

        content.addView(MenuUi.section(ctx, getString(R.string.my_account).uppercase()))
        val user = PrefsManager.getUserInfo()
        val hwid = SecurityUtils.getHWID(ctx)
        val account = MenuUi.card(ctx).apply { setPadding(UiKit.dp(ctx, 16), UiKit.dp(ctx, 12), UiKit.dp(ctx, 16), UiKit.dp(ctx, 12)) }
        // Logged-in users see their username (empty when no user info is stored); guests see the
        // guest label.
        account.addView(UiKit.text(ctx, if (PrefsManager.isLoggedIn()) user?.username.orEmpty() else getString(R.string.guest_mode), 16f, R.color.text_primary, true))
        // Computed for guests too; zero or less shows the inactive text.
        val left = SessionManager.remainingMs(user)
        account.addView(UiKit.text(ctx, if (left > 0) "${getString(R.string.free_time_left)} : ${FormatUtils.formatRemaining(left)}"
            else getString(R.string.account_inactive), 13f, R.color.text_secondary))
        // Anneau du temps d'accès restant, rapporté au plus haut temps restant vu (SessionManager.trackPeak).
        val peak = PrefsManager.accessPeakMs
        account.addView(RingProgressView(ctx).apply {
            // The ratio of remaining time to peak time: 3 h left of a 12 h peak gives 0.25. With
            // no peak recorded, the ring stays empty.
            fraction = if (peak > 0) left.toFloat() / peak else 0f
            trackColor = UiKit.color(ctx, R.color.card_stroke)
            arcColor = UiKit.color(ctx, R.color.accent_cyan)
        }, LinearLayout.LayoutParams(UiKit.dp(ctx, 48), UiKit.dp(ctx, 48)).apply { topMargin = UiKit.dp(ctx, 8); bottomMargin = UiKit.dp(ctx, 8) })
        // Only the first 16 characters are shown; a tap copies the full HWID to the clipboard.
        account.addView(UiKit.text(ctx, "${getString(R.string.hwid_label)} : ${hwid.take(16)}…", 12f, R.color.text_hint).apply {
            setOnClickListener {
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("HWID", hwid))
                Toast.makeText(ctx, getString(R.string.hwid_copied), Toast.LENGTH_SHORT).show()
            }
        })
        content.addView(account, UiKit.lp(ctx, 0, 8))
        // The logout button appears only for logged-in users.
        if (PrefsManager.isLoggedIn()) content.addView(UiKit.button(ctx, getString(R.string.logout), false, R.drawable.ic_logout) { confirmLogout() }, UiKit.lp(ctx, 0, 8))

        content.addView(MenuUi.section(ctx, "RÉGLAGES"))
        content.addView(UiKit.button(ctx, "${getString(R.string.dns_label)} : ${DnsChoice.label()}", false, R.drawable.ic_dns) { chooseDns() }, UiKit.lp(ctx, 0, 8))
        content.addView(UiKit.button(ctx, "Anti-pub : " + if (PrefsManager.adBlockEnabled) "activé" else "désactivé", false, R.drawable.ic_block) {
            // Flips the stored flag and rebuilds the menu so the button text shows the new state.
            PrefsManager.adBlockEnabled = !PrefsManager.adBlockEnabled; render()
        }, UiKit.lp(ctx, 0, 8))

        content.addView(MenuUi.section(ctx, "OUTILS"))
        content.addView(UiKit.button(ctx, "Recherche d'IP", false, R.drawable.ic_search) { startActivity(Intent(ctx, IpFinderActivity::class.java)) }, UiKit.lp(ctx, 0, 8))
        content.addView(UiKit.button(ctx, "Test de vitesse", false, R.drawable.ic_speed) { SpeedTestDialog.show(requireActivity()) }, UiKit.lp(ctx, 0, 8))
        // sayIfLatest is true here, so a manual check also reports when no update exists.
        content.addView(UiKit.button(ctx, getString(R.string.check_update), false, R.drawable.ic_update) { (activity as? MainActivity)?.checkUpdate(sayIfLatest = true) }, UiKit.lp(ctx, 0, 8))
        content.addView(UiKit.button(ctx, "Moteurs de connexion", false, R.drawable.ic_info) {
            AlertDialog.Builder(ctx).setTitle("Moteurs").setMessage(NativeCore.describe(ctx)).setPositiveButton(R.string.ok, null).show()
        }, UiKit.lp(ctx, 0, 8))
        content.addView(UiKit.button(ctx, "À propos", false, R.drawable.ic_help) { startActivity(Intent(ctx, CreditsActivity::class.java)) }, UiKit.lp(ctx, 0, 8))
    }

    private fun chooseDns() {
        // The two arrays run in parallel: the label picked at index i stores values[i].
        val values = arrayOf(DnsChoice.NETWORK, DnsChoice.DEFAULT, "1.1.1.1", "9.9.9.9")
        val labels = arrayOf("DNS du réseau", "8.8.8.8 (Google)", "1.1.1.1 (Cloudflare)", "9.9.9.9 (Quad9)")
        AlertDialog.Builder(requireContext()).setTitle(R.string.dns_label)
            .setItems(labels) { _, i -> PrefsManager.dns = values[i]; render() }.show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(requireContext()).setMessage(R.string.logout_confirm)
            .setPositiveButton(R.string.yes) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // The server logout is awaited and its result is not checked; the local
                    // session is then cleared and the menu rebuilt as a guest.
                    ApiClient.logout()
                    PrefsManager.logout()
                    render()
                }
            }.setNegativeButton(R.string.no, null).show()
    }

}
