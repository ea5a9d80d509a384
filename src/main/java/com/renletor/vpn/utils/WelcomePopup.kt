/*
 * Shows a modal invite dialog at most once per process lifetime, built entirely in code. It uses
 * the remote popup settings when they are usable; otherwise it falls back to a default invite
 * pointing at the first Telegram-style link found in the app config. showIfNeeded checks the flag
 * and the activity, resolve picks the content (using telegramLink as the fallback), and show
 * builds and displays the dialog. reset clears the flag so a later call can show it again.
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.renletor.vpn.R
import com.renletor.vpn.models.PopupConfig

/** Popup telegram, affiché au plus une fois par lancement. */
object WelcomePopup {

    /**
     * Process-wide flag, set before the dialog is built, so any later call in the same process
     * returns early.
     */
    private var shownThisLaunch = false

    fun showIfNeeded(activity: Activity) {
        if (shownThisLaunch || activity.isFinishing) return
        // Returns without setting the flag when nothing resolves, so a later call can still try.
        val p = resolve(AppConfigStore.current?.popup) ?: return
        shownThisLaunch = true
        show(activity, p)
    }

    fun reset() { shownThisLaunch = false }

    /** Config distante si valide, sinon repli sur le lien Telegram (null si aucun lien). */
    private fun resolve(p: PopupConfig?): PopupConfig? {
        // Remote settings win only when enabled and the title or message has text. A blank button
        // URL falls back to the Telegram link, which may itself be blank.
        if (p != null && p.enabled && (p.title.isNotBlank() || p.message.isNotBlank())) {
            val url = p.buttonUrl.ifBlank { telegramLink() }
            val text = p.buttonText.ifBlank { "Rejoindre" }
            return p.copy(buttonText = text, buttonUrl = url)
        }
        // Reached when the remote popup is null, disabled or empty; the fixed invite is built only
        // if a link exists.
        val tg = telegramLink()
        if (tg.isBlank()) return null
        return PopupConfig(
            enabled = true,
            intervalHours = 0,
            title = "Rejoins notre canal Telegram",
            message = "Annonces, nouveaux serveurs et astuces en avant-première.",
            buttonText = "Rejoindre",
            buttonUrl = tg,
        )
    }

    private fun telegramLink(): String {
        val cfg = AppConfigStore.current ?: return ""
        val all = (cfg.credits?.links.orEmpty()) + (cfg.support?.links.orEmpty())
        return all.firstOrNull { it.kind == "telegram" && it.url.isNotBlank() }?.url
            ?: all.firstOrNull { it.url.contains("t.me") || it.url.startsWith("tg://") }?.url
            ?: ""
    }

    private fun show(activity: Activity, p: PopupConfig) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val d = { v: Int -> UiKit.dp(activity, v) }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(d(24), d(28), d(24), d(22))
            background = UiKit.rounded(
                UiKit.color(activity, R.color.bg_card), 24, activity,
                UiKit.color(activity, R.color.card_stroke),
            )
        }

        // Badge logo telegram
        val badge = FrameLayout(activity).apply {
            background = UiKit.rounded(Color.parseColor("#229ED9"), 36, activity)
        }
        badge.addView(
            ImageView(activity).apply {
                setImageResource(R.drawable.ic_telegram); setColorFilter(Color.WHITE)
            },
            FrameLayout.LayoutParams(d(34), d(34), Gravity.CENTER),
        )
        root.addView(badge, LinearLayout.LayoutParams(d(72), d(72)))

        if (p.title.isNotBlank()) {
            root.addView(TextView(activity).apply {
                text = p.title; textSize = 20f
                setTextColor(UiKit.color(activity, R.color.text_primary))
                gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
            }, UiKit.lp(activity, topDp = 18, bottomDp = 8))
        }
        if (p.message.isNotBlank()) {
            root.addView(TextView(activity).apply {
                text = p.message; textSize = 14f
                setTextColor(UiKit.color(activity, R.color.text_secondary))
                gravity = Gravity.CENTER; setLineSpacing(0f, 1.15f)
            }, UiKit.lp(activity, topDp = 0, bottomDp = 22))
        }

        // The join button is left out when no URL resolved, leaving only the dismiss button.
        if (p.buttonUrl.isNotBlank()) {
            root.addView(
                UiKit.button(activity, p.buttonText.ifBlank { "Rejoindre" }, primary = true, icon = R.drawable.ic_telegram) {
                    UiKit.openLink(activity, p.buttonUrl); dialog.dismiss()
                },
                UiKit.lp(activity, topDp = 0, bottomDp = 8),
            )
        }
        root.addView(UiKit.button(activity, "Plus tard", primary = false) { dialog.dismiss() }, UiKit.lp(activity))

        dialog.setContentView(root)
        // A transparent window background lets the card's rounded corners show. Width is 88% of
        // the screen, truncated: 1080 px gives 950 px.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val w = (activity.resources.displayMetrics.widthPixels * 0.88).toInt()
            setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
    }
}
