/*
 * Shows the plans and gateways from AppConfigStore.current and starts a payment through ApiClient.
 * It opens the checkout link, then polls the payment status every three seconds until it is paid,
 * failed or cancelled. reference and polling hold the payment being followed, and a new follow
 * cancels the previous poll. Access changes only through SessionManager.applyAuth, with a token
 * and user returned after a paid status or an accepted code. tvPayStatus is the single status line
 * shared by payment, cancel and code results.
 */
package com.renletor.vpn.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renletor.vpn.R
import com.renletor.vpn.models.AuthData
import com.renletor.vpn.models.PaymentGatewayItem
import com.renletor.vpn.models.PlanItem
import com.renletor.vpn.network.ApiClient
import com.renletor.vpn.utils.AppConfigStore
import com.renletor.vpn.utils.FormatUtils
import com.renletor.vpn.utils.MenuUi
import com.renletor.vpn.utils.SecurityUtils
import com.renletor.vpn.utils.SessionManager
import com.renletor.vpn.utils.UiKit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Onglet Abonnement : offres et moyens de paiement de la config, création et suivi d'un paiement,
 * annulation, code d'activation. Seule la réponse du panel ouvre l'accès.
 */
class SubscriptionFragment : Fragment() {

    private lateinit var content: LinearLayout
    private lateinit var tvPayStatus: TextView
    /**
     * Reference of the last created payment; cancel reads it.
     */
    private var reference: String? = null
    /**
     * The running status poll, kept so that a new payment or a confirmed cancel can stop it.
     */
    private var polling: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(ctx, 16), UiKit.dp(ctx, 16), UiKit.dp(ctx, 16), UiKit.dp(ctx, 24))
        }
        // render is called only here, so the offers reflect the config as it was when the view was
        // created.
        render()
        return ScrollView(ctx).apply { setBackgroundColor(UiKit.color(ctx, R.color.bg_primary)); addView(content) }
    }

    private fun hwid() = SecurityUtils.getHWID(requireContext())

    private fun render() {
        val ctx = requireContext()
        content.removeAllViews()
        content.addView(UiKit.text(ctx, "Abonnement", 22f, R.color.text_primary, true), UiKit.lp(ctx, 0, 8))
        val pay = AppConfigStore.current?.payments
        // A new status view is made on each render and added below the offers, so every status
        // message appears there.
        tvPayStatus = UiKit.text(ctx, "", 14f, R.color.accent_cyan)
        // Offers are listed only when payments are enabled and at least one plan exists; otherwise
        // a placeholder text is shown.
        if (pay?.enabled == true && pay.plans.isNotEmpty()) {
            content.addView(MenuUi.section(ctx, "OFFRES"))
            pay.plans.forEach { plan ->
                content.addView(UiKit.button(ctx, "${plan.name} · ${FormatUtils.formatPrice(plan.amountXof)} ${pay.currency}", true, R.drawable.ic_crown) {
                    choosePayment(plan, pay.gateways)
                }, UiKit.lp(ctx, 0, 8))
            }
        } else content.addView(UiKit.text(ctx, "Aucune offre pour le moment.", 14f, R.color.text_secondary), UiKit.lp(ctx, 0, 8))
        content.addView(tvPayStatus, UiKit.lp(ctx, 4, 8))
        if (pay?.codesEnabled == true) {
            content.addView(MenuUi.section(ctx, "CODE D'ACTIVATION"))
            val et = EditText(ctx).apply { hint = "Code"; setTextColor(UiKit.color(ctx, R.color.text_primary)); setHintTextColor(UiKit.color(ctx, R.color.text_hint)) }
            content.addView(et, UiKit.lp(ctx, 0, 8))
            content.addView(UiKit.button(ctx, "Valider le code", false, R.drawable.ic_gift) { redeem(et.text.toString().trim()) }, UiKit.lp(ctx, 0, 8))
        }
    }

    private fun choosePayment(plan: PlanItem, gateways: List<PaymentGatewayItem>) {
        // With zero or one gateway no dialog opens; with zero, the method id is an empty string.
        if (gateways.size <= 1) { create(plan, gateways.firstOrNull()?.id.orEmpty()); return }
        AlertDialog.Builder(requireContext()).setTitle("Moyen de paiement")
            .setItems(gateways.map { it.label }.toTypedArray()) { _, i -> create(plan, gateways[i].id) }.show()
    }

    private fun create(plan: PlanItem, method: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            tvPayStatus.text = getString(R.string.loading)
            val r = ApiClient.createPayment(hwid(), plan.id, plan.amountXof, method)
            val data = r.data
            // A failed response or missing data leaves the screen as it is and shows the server
            // message or a fallback.
            if (!r.ok || data == null) { tvPayStatus.text = r.message ?: "Paiement impossible. Réessaie."; return@launch }
            reference = data.reference
            // A blank checkout URL skips opening the link, but polling still starts.
            if (data.checkoutUrl.isNotBlank()) UiKit.openLink(requireContext(), data.checkoutUrl)
            // A cancel button is added for each payment created; a tap cancels whichever payment
            // is stored in reference at that moment.
            content.addView(UiKit.button(requireContext(), "Annuler le paiement", false, R.drawable.ic_close) { cancel() }, UiKit.lp(requireContext(), 0, 8))
            follow(data.reference)
        }
    }

    /** Suit le paiement jusqu'à payé, échoué ou annulé. */
    private fun follow(ref: String) {
        // Only one poll runs at a time.
        polling?.cancel()
        polling = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                // Null data, from a request error or an empty reply, falls to the else branch, so
                // polling goes on and shows pending.
                val s = ApiClient.paymentStatus(ref, hwid()).data
                when (s?.status) {
                    "paid" -> {
                        // Even when the payment is paid, the session is applied only if both token
                        // and user came back.
                        val token = s.token; val user = s.user
                        if (token != null && user != null) SessionManager.applyAuth(token, user)
                        tvPayStatus.text = "Paiement confirmé. Merci !"; return@launch
                    }
                    "failed" -> { tvPayStatus.text = s.reason ?: "Paiement échoué."; return@launch }
                    "cancelled" -> { tvPayStatus.text = "Paiement annulé."; return@launch }
                    else -> tvPayStatus.text = "Paiement en attente…"
                }
                // Waits 3 s between requests; the loop ends only on a final status or when the
                // view lifecycle ends.
                delay(3000)
            }
        }
    }

    private fun cancel() {
        // Nothing happens before a payment has been created.
        val ref = reference ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // Polling stops only when the server confirms the cancellation.
            if (ApiClient.cancelPayment(ref, hwid())) { polling?.cancel(); tvPayStatus.text = "Paiement annulé." }
            else tvPayStatus.text = "Annulation impossible. Réessaie."
        }
    }

    private fun redeem(code: String) {
        // An empty code sends no request.
        if (code.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch {
            val r = ApiClient.redeemCode(hwid(), code)
            val auth: AuthData? = r.data
            // Needs ok, a token and a user; otherwise the server message or the refusal text is
            // shown.
            if (r.ok && auth?.token != null && auth.user != null) {
                SessionManager.applyAuth(auth.token, auth.user)
                tvPayStatus.text = "Code validé."
            } else tvPayStatus.text = r.message ?: "Code refusé."
        }
    }
}
