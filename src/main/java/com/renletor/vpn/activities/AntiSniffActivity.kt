/*
 * Builds a blocking screen in code that lists the app names passed in the "detected_apps" extra
 * and offers one Quit button. The views are stacked in a vertical LinearLayout inside a
 * ScrollView, so a long list can still be scrolled. Nothing on the screen leads back into the rest
 * of the app.
 */
package com.renletor.vpn.activities

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.renletor.vpn.R
import com.renletor.vpn.utils.MenuUi
import com.renletor.vpn.utils.ThemeManager
import com.renletor.vpn.utils.UiKit

/** Écran bloquant : des applications de capture réseau sont installées. */
class AntiSniffActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.applySystemBars(this)
        // A missing extra gives an empty list, so the card is shown with no rows instead of
        // failing.
        val apps = intent.getStringArrayListExtra("detected_apps").orEmpty()
        fun dp(v: Int) = UiKit.dp(this, v)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(32), dp(20), dp(32))
        }
        root.addView(UiKit.text(this, "Application de capture détectée", 22f, R.color.status_error, true), UiKit.lp(this, 0, 8))
        root.addView(UiKit.text(this, "Pour protéger ta connexion, désinstalle ces applications puis relance RenleTor.", 15f, R.color.text_secondary), UiKit.lp(this, 0, 16))
        root.addView(MenuUi.section(this, "APPLICATIONS DÉTECTÉES"))
        val card = MenuUi.card(this)
        // Each detected name becomes one padded bullet row inside the same card.
        apps.forEach { name ->
            card.addView(UiKit.text(this, "• $name", 15f, R.color.text_primary).apply {
                setPadding(dp(16), dp(10), dp(16), dp(10))
            })
        }
        root.addView(card, UiKit.lp(this, 0, 20))
        // finishAffinity closes this activity and the ones below it in the same task, so the app
        // is left entirely.
        root.addView(UiKit.button(this, "Quitter", true, R.drawable.ic_close) { finishAffinity() }, UiKit.lp(this))
        setContentView(ScrollView(this).apply {
            setBackgroundColor(UiKit.color(this@AntiSniffActivity, R.color.bg_primary))
            addView(root)
        })
    }
}
