package com.renletor.vpn

import android.content.Intent
import android.os.Looper
import com.renletor.vpn.activities.MainActivity
import com.renletor.vpn.activities.SplashActivity
import com.renletor.vpn.network.ApiClient
import com.renletor.vpn.utils.AppConfigStore
import com.renletor.vpn.utils.PrefsManager
import com.renletor.vpn.utils.SecurityUtils
import com.renletor.vpn.utils.SessionManager
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import panel.PanelServer

@RunWith(RobolectricTestRunner::class)
class PanelJobsTest {

    private lateinit var panel: PanelServer
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val hwid get() = SecurityUtils.getHWID(ctx)

    @Before
    fun startPanel() {
        panel = PanelServer(Path.of("stubs/panel/panel.json"))
        System.setProperty("renletor.panel_url", "http://127.0.0.1:" + panel.start(0))
    }

    @After
    fun stopPanel() = panel.stop()

    private fun signIn(user: String, pass: String) = runBlocking {
        val r = ApiClient.login(user, pass, hwid).getOrThrow()
        SessionManager.applyAuth(r.token!!, r.user!!)
    }

    /** Runs the launcher from its real start until it hands over to the next screen. */
    private fun startAppAndWaitForNext(): Intent? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            shadowOf(splash).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun startChecksSessionRefreshesConfigAndOpensMain() {
        signIn("alice", "alice-pass")
        val next = startAppAndWaitForNext()
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertTrue(PrefsManager.isLoggedIn())
        assertEquals(1, AppConfigStore.current?.payments?.plans?.size)
        assertTrue(Math.abs(AppConfigStore.serverOffsetMs) < 5_000)
    }

    @Test
    fun startWithDeletedAccountLogsOutAndKeepsNotice() {
        PrefsManager.setAuthToken("tok-carol")
        assertEquals(MainActivity::class.java.name, startAppAndWaitForNext()?.component?.className)
        assertTrue(PrefsManager.getAccountDeletedNotice())
        assertFalse(PrefsManager.isLoggedIn())
    }

    @Test
    fun startWithExpiredSessionRestoresFromDevice() {
        PrefsManager.setAuthToken("tok-unknown")
        startAppAndWaitForNext()
        assertEquals("alice", PrefsManager.getUserInfo()?.username)
        assertTrue(PrefsManager.serverProfiles.isNotEmpty())
    }

    @Test
    fun loginSyncsProfilesAndWrongPasswordIsRefused() {
        val bad = runBlocking { ApiClient.login("alice", "nope", hwid) }
        assertEquals("Identifiants incorrects", bad.exceptionOrNull()?.message)
        signIn("alice", "alice-pass")
        assertEquals(11, PrefsManager.serverProfiles.map { it.protocol }.distinct().size)
        assertTrue(runBlocking { ApiClient.logout() }.isSuccess)
    }

    @Test
    fun updateCheckOffersOnlyNewerVersion() = runBlocking {
        assertEquals("1.2.0", ApiClient.checkUpdate(BuildConfig.VERSION_CODE).getOrNull()?.versionName)
        assertTrue(ApiClient.checkUpdate(2).isFailure)
    }

    @Test
    fun paymentStaysPendingUntilCancelledAndCodesAreRefused() = runBlocking {
        val created = ApiClient.createPayment(hwid, 1, 2000, "mobile_money")
        val ref = created.data!!.reference
        assertEquals("pending", ApiClient.paymentStatus(ref, hwid).data?.status)
        assertFalse(ApiClient.paymentStatus(ref, "autre-appareil").ok)
        assertTrue(ApiClient.cancelPayment(ref, hwid))
        assertEquals("cancelled", ApiClient.paymentStatus(ref, hwid).data?.status)
        val code = ApiClient.redeemCode(hwid, "CODE-123")
        assertFalse(code.ok)
        assertEquals(400, code.httpCode)
    }

    @Test
    fun trialOpensDeviceBoundSession() = runBlocking {
        val r = ApiClient.startTrial(hwid)
        assertTrue(r.ok)
        SessionManager.applyAuth(r.data!!.token!!, r.data!!.user!!)
        assertTrue(SessionManager.isDeviceBound(PrefsManager.getUserInfo()))
        assertNotNull(PrefsManager.getAuthToken())
    }
}
