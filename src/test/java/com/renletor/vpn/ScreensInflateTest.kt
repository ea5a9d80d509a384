/*
 * Checks that the splash, update, profiles and logs screens inflate under Robolectric and react to
 * one action each. No panel server is started here. The update test drives its download through
 * ShadowDownloadManager, and the logs test fills AppLogger directly, so both run offline. Each
 * test builds its activity with setup(), then idles the main looper after a click so posted UI
 * work has run before views are read.
 */
package com.renletor.vpn

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.renletor.vpn.activities.MainActivity
import com.renletor.vpn.activities.SplashActivity
import com.renletor.vpn.activities.UpdateActivity
import com.renletor.vpn.utils.AppLogger
import com.renletor.vpn.utils.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ScreensInflateTest {

    @Test
    fun splashLayoutInflatesWithItsViews() {
        val a = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("RenleTor VPN", a.findViewById<TextView>(R.id.tvAppName).text.toString())
        assertNotNull(a.findViewById<View>(R.id.loader))
    }

    @Test
    fun updateActivityShowsVersionAndChangelog() {
        val intent = Intent(RuntimeEnvironment.getApplication(), UpdateActivity::class.java)
            .putExtra("apk_url", "http://127.0.0.1/app.apk").putExtra("version", "1.2.0").putExtra("changelog", "Corrections")
        val a = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
        assertEquals("Version 1.2.0", a.findViewById<TextView>(R.id.tvVersion).text.toString())
        assertEquals("Corrections", a.findViewById<TextView>(R.id.tvChangelog).text.toString())
        // A failed download says so and gives both buttons back.
        a.findViewById<View>(R.id.btnUpdate).performClick()
        val dm = a.getSystemService(android.app.DownloadManager::class.java)
        shadowOf(shadowOf(dm).getRequest(PrefsManager.updateDownloadId)).setStatus(android.app.DownloadManager.STATUS_FAILED)
        // Advancing the looper by 1 s lets the activity's status check see the failure and update
        // the text and buttons.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals("Échec du téléchargement. Réessaie.", a.findViewById<TextView>(R.id.tvDownloadStatus).text.toString())
        assertTrue(a.findViewById<View>(R.id.btnUpdate).isEnabled && a.findViewById<View>(R.id.btnLater).isEnabled)
    }

    @Test
    fun profilesAndLogsTabsInflateAndShowLogEntries() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.navigateTo("profiles")
        assertTrue(a.findViewById<View>(R.id.recyclerProfiles) != null)
        // The guest banner shows because this test never signs in.
        assertTrue(a.findViewById<View>(R.id.bannerGuest).visibility == View.VISIBLE)
        // The logs are cleared, then exactly one entry is added, so the empty-state view must be
        // hidden. After "clear", it must show again.
        AppLogger.clearLogs()
        AppLogger.e("[Test] échec de connexion")
        a.navigateTo("logs")
        shadowOf(Looper.getMainLooper()).idle()
        val empty = a.findViewById<View>(R.id.tvEmptyLogs)
        assertEquals(View.GONE, empty.visibility)
        a.findViewById<View>(R.id.btnClearLogs).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, empty.visibility)
    }
}
