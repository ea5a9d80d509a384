/*
 * Shows the splash screen: it darkens the system bars, plays an entrance animation, then in a
 * lifecycle coroutine waits 1.2 s and runs AntiSniffGuard.scan. A failed scan sends the user to
 * AntiSniffActivity. Otherwise checkSession validates or restores the login and refreshes the app
 * config before opening MainActivity. The infinite pulse animators are kept in pulses so that
 * onDestroy can stop them.
 */
package com.renletor.vpn.activities

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.renletor.vpn.R
import com.renletor.vpn.models.UserInfo
import com.renletor.vpn.network.ApiClient
import com.renletor.vpn.utils.AntiSniffGuard
import com.renletor.vpn.utils.AppConfigStore
import com.renletor.vpn.utils.PrefsManager
import com.renletor.vpn.utils.SessionManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class SplashActivity : AppCompatActivity() {

    // The glow's endless pulse, cancelled in onDestroy so that it does not outlive the activity.
    private val pulses = mutableListOf<ObjectAnimator>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark system bars with light icons
        setContentView(R.layout.activity_splash)
        window.statusBarColor    = Color.parseColor("#010311")
        window.navigationBarColor = Color.parseColor("#010311")
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars     = false
            isAppearanceLightNavigationBars = false
        }

        animateIntro()

        // lifecycleScope cancels this coroutine when the activity is destroyed, so no navigation
        // happens after the splash is gone.
        lifecycleScope.launch {
            // Minimum splash display time, then the anti-sniff scan
            delay(1200)

            val result = AntiSniffGuard.scan(this@SplashActivity)
            if (!result.isSafe) {
                val intent = Intent(this@SplashActivity, AntiSniffActivity::class.java)
                // The list is wrapped in an ArrayList because putStringArrayListExtra takes that
                // type.
                intent.putStringArrayListExtra("detected_apps", ArrayList(result.detectedApps))
                startActivity(intent)
                // Finishing removes the splash from the back stack, and return@launch skips the
                // session check entirely.
                finish()
                return@launch
            }

            // Session validation, then app config refresh
            checkSession()
        }
    }

    // ── Entrance animation ───────────────────────────────────────────────────

    private fun animateIntro() {
        val logo      = findViewById<View>(R.id.ivLogo)
        val glow      = findViewById<View>(R.id.glowCircle)
        val staggeredViews = listOf(R.id.tvAppName, R.id.tvSubtitle, R.id.loader)
            .map { findViewById<View>(it) }

        // Initial states
        logo.alpha       = 0f
        logo.scaleX      = 0.82f
        logo.scaleY      = 0.82f
        glow.alpha       = 0f
        // The labels start 14 px below their resting place and invisible, and the stagger loop
        // below animates them back to 0.
        staggeredViews.forEach { it.alpha = 0f; it.translationY = 14f }

        // Logo fades + scales into place
        logo.animate()
            .alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(700)
            .setInterpolator(DecelerateInterpolator())
            .start()

        // Ambient glow fades in and pulses
        glow.animate().alpha(1f).setDuration(1100).start()
        // With REVERSE repeat, each cycle grows the glow from 1 to 1.08 over 1400 ms and shrinks
        // it back over the next 1400 ms, indefinitely.
        ObjectAnimator.ofFloat(glow, View.SCALE_X, 1f, 1.08f).apply {
            duration    = 1400
            repeatCount = ObjectAnimator.INFINITE
            repeatMode  = ObjectAnimator.REVERSE
            start()
        }.also(pulses::add)
        ObjectAnimator.ofFloat(glow, View.SCALE_Y, 1f, 1.08f).apply {
            duration    = 1400
            repeatCount = ObjectAnimator.INFINITE
            repeatMode  = ObjectAnimator.REVERSE
            start()
        }.also(pulses::add)

        // Labels + spinner stagger in
        staggeredViews.forEachIndexed { i, v ->
            v.animate()
                .alpha(1f).translationY(0f)
                .setStartDelay(350L + i * 120)
                .setDuration(450)
                .start()
        }
    }

    // ── Logic ────────────────────────────────────────────────────────────────

    private suspend fun checkSession() {
        // Load the cached config before any network calls
        AppConfigStore.loadCached()

        if (PrefsManager.isLoggedIn()) {
            val r = ApiClient.getUserInfoReply()
            val info: UserInfo? = r.data
            // Fresh user info is cached only when the reply is ok and carries data.
            if (r.ok && info != null) {
                PrefsManager.setUserInfo(info)
            } else if (ApiClient.isAccountDeleted(r)) {
                PrefsManager.logout()
                PrefsManager.setAccountDeletedNotice(true)
            } else if (r.httpCode == 401 || r.httpCode == 403) {
                val restored = SessionManager.tryRestore(this)
                if (!restored) PrefsManager.logout()
            }
        } else {
            // Not logged in — still try to restore a previous session
            SessionManager.tryRestore(this)
        }

        // Refresh app config, giving up after 4 seconds
        withTimeoutOrNull(4000) {
            AppConfigStore.refresh(this@SplashActivity)
        }

        // Reached whatever the session outcome, so every path that passes the scan ends in
        // MainActivity.
        goToMain()
    }

    /**
     * The pulse animators repeat forever, so they are cancelled here before the activity is torn
     * down.
     */
    override fun onDestroy() { pulses.forEach { it.cancel() }; super.onDestroy() }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
