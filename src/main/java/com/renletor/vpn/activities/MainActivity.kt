/*
 * Hosts the five main tabs. The bottom bar is built at run time: R.menu.bottom_navigation is
 * inflated into a PopupMenu that is never shown, and each item becomes a TextView carrying the
 * item's id. navigateTo creates each tab's fragment once, keeps it in the fragments map, and
 * switches tabs by hiding every kept fragment and then showing or adding the target in one
 * transaction. On start it opens the home tab, may show the welcome popup and a one-time
 * account-deleted notice, then checks for an update silently.
 */
package com.renletor.vpn.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.renletor.vpn.BuildConfig
import com.renletor.vpn.R
import com.renletor.vpn.network.ApiClient
import com.renletor.vpn.utils.PrefsManager
import com.renletor.vpn.utils.WelcomePopup
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.renletor.vpn.fragments.HomeFragment
import com.renletor.vpn.fragments.LogsFragment
import com.renletor.vpn.fragments.MenuFragment
import com.renletor.vpn.fragments.SubscriptionFragment
import com.renletor.vpn.fragments.ProfilesFragment
import com.renletor.vpn.utils.ThemeManager
import com.renletor.vpn.utils.UiKit

/** Écran principal : onglets du menu bottom_navigation, fragments gardés et affichés/masqués. */
class MainActivity : AppCompatActivity() {

    /**
     * Maps tab keys to menu item ids in declaration order; tap handlers search it the other way,
     * from an id back to its key.
     */
    private val tabs = linkedMapOf("home" to R.id.nav_home, "profiles" to R.id.nav_profiles, "subscription" to R.id.nav_subscription,
        "logs" to R.id.nav_logs, "menu" to R.id.nav_menu)
    /**
     * Fragments already added, keyed by tab name; each is also added to the manager with that name
     * as its tag.
     */
    private val fragments = HashMap<String, Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.applySystemBars(this)
        setContentView(R.layout.activity_main)
        val bar = findViewById<LinearLayout>(R.id.bottomNav)
        // The PopupMenu only serves as a Menu container to inflate into.
        val menu = PopupMenu(this, bar).menu
        menuInflater.inflate(R.menu.bottom_navigation, menu)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            bar.addView(TextView(this).apply {
                // Each TextView takes the menu item's id, so navigateTo can find it later with
                // findViewById and recolour it.
                id = item.itemId
                text = item.title
                gravity = Gravity.CENTER
                setTextColor(UiKit.color(this@MainActivity, R.color.bottom_nav_color))
                setPadding(0, UiKit.dp(this@MainActivity, 14), 0, UiKit.dp(this@MainActivity, 14))
                // An item whose id is not in tabs does nothing when tapped.
                setOnClickListener { tabs.entries.firstOrNull { it.value == item.itemId }?.let { navigateTo(it.key) } }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Home is created here, before checkUpdate starts, so a later update result can find
        // fragments["home"].
        navigateTo("home")
        WelcomePopup.showIfNeeded(this)
        // The flag is cleared before the dialog is built, so the notice is shown only once.
        if (PrefsManager.getAccountDeletedNotice()) {
            PrefsManager.setAccountDeletedNotice(false)
            AlertDialog.Builder(this).setTitle(R.string.account_inactive)
                .setMessage("Ton compte a été supprimé. Connecte-toi avec un autre compte ou contacte le support.")
                .setPositiveButton(R.string.ok, null).show()
        }
        checkUpdate(sayIfLatest = false)
    }

    /** Demande au panel une version plus récente : l'accueil montre ses nouveautés et UpdateActivity la propose. */
    fun checkUpdate(sayIfLatest: Boolean) {
        lifecycleScope.launch {
            // Only a versionCode strictly above this build counts; a failed request gives null and
            // is treated like "already latest".
            val up = ApiClient.checkUpdate(BuildConfig.VERSION_CODE).getOrNull()?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
            if (up == null) {
                // sayIfLatest is true only for the manual check from the menu, so the startup
                // check stays silent.
                if (sayIfLatest) Toast.makeText(this@MainActivity, getString(R.string.already_latest), Toast.LENGTH_SHORT).show()
                return@launch
            }
            (fragments["home"] as? HomeFragment)?.showChangelog(up)
            startActivity(Intent(this@MainActivity, UpdateActivity::class.java)
                .putExtra("apk_url", up.apkUrl).putExtra("version", up.versionName).putExtra("changelog", up.changelog))
        }
    }

    /** Affiche l'onglet [tab] ("home", "profiles", "subscription", "logs", "menu") ; un onglet inconnu ne change rien. */
    fun navigateTo(tab: String) {
        // An unknown key returns before any transaction starts.
        val navId = tabs[tab] ?: return
        val tx = supportFragmentManager.beginTransaction()
        // Everything is hidden first, so after the show or add only the target tab is visible.
        fragments.values.forEach { tx.hide(it) }
        val f = fragments[tab]
        if (f == null) {
            // The else branch serves "profiles", because unknown keys were already rejected by the
            // tabs lookup.
            val created = when (tab) {
                "logs" -> LogsFragment()
                "subscription" -> SubscriptionFragment()
                "menu" -> MenuFragment()
                "home" -> HomeFragment()
                else -> ProfilesFragment()
            }
            fragments[tab] = created
            tx.add(R.id.fragment_container, created, tab)
        } else tx.show(f)
        // commitNow applies the transaction right away instead of queueing it.
        tx.commitNow()
        // The selected tab is coloured accent blue and every other tab gets the default bottom-nav
        // colour.
        tabs.values.forEach { id ->
            findViewById<TextView>(id)?.setTextColor(UiKit.color(this, if (id == navId) R.color.accent_blue else R.color.bottom_nav_color))
        }
    }
}
