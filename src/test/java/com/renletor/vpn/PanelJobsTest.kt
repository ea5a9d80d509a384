/*
 * Runs the app against a local PanelServer loaded from stubs/panel/panel.json. Before each test,
 * startPanel launches the server and points the panel, speed-test and IP-lookup URLs at it through
 * system properties; stopPanel shuts it down afterwards. Some tests call ApiClient directly.
 * Others build real activities under Robolectric, click views and read their texts, using
 * waitUntil to run the main looper until asynchronous replies arrive. Session state lives in
 * PrefsManager, SessionManager and AppConfigStore, so each test sets what it needs (signIn, a
 * token, profiles) before building the first activity.
 */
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

    /**
     * A new server is created in startPanel before each test and stopped in stopPanel after it.
     */
    private lateinit var panel: PanelServer
    /**
     * These are getters, not stored values, so each read uses the application of the test that is
     * running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val hwid get() = SecurityUtils.getHWID(ctx)

    @Before
    fun startPanel() {
        // The value returned by start(0) is used as the port of the base URL that every setting
        // below points at.
        panel = PanelServer(Path.of("stubs/panel/panel.json"))
        val url = "http://127.0.0.1:" + panel.start(0)
        // These are set before any activity is built, so the app reads the local server's address.
        // IP lookups go to its /ip path.
        System.setProperty("renletor.panel_url", url)
        System.setProperty("renletor.speedtest_url", url)
        System.setProperty("renletor.ip_urls", "$url/ip")
    }

    @After
    fun stopPanel() = panel.stop()

    /** Runs the launcher from its real start until it hands over to the next screen. */
    private fun startAppAndWaitForNext(): Intent? {
        // setup() takes the splash through create, start and resume. Its checks then run
        // asynchronously, so the hand-over has to be polled.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so it is captured into
        // next as soon as it appears. After 15 s with no new screen, the result is null.
        waitUntil(15_000) { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        return next
    }

    @Test
    fun startChecksSessionRefreshesConfigAndOpensMain() {
        // Signs in before launching, so the splash finds a stored session to check.
        signIn("alice", "alice-pass")
        val next = startAppAndWaitForNext()
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertTrue(PrefsManager.isLoggedIn())
        // One plan in the refreshed config, and a server clock offset under 5 s, show that the
        // config and the panel time were both fetched during the start.
        assertEquals(1, AppConfigStore.current?.payments?.plans?.size)
        assertTrue(Math.abs(AppConfigStore.serverOffsetMs) < 5_000)
    }

    @Test
    fun startWithDeletedAccountLogsOutAndKeepsNotice() {
        // The assertions expect the panel to report this token's account as deleted. The app then
        // logs out but keeps the notice flag for the next screen.
        PrefsManager.setAuthToken("tok-carol")
        assertEquals(MainActivity::class.java.name, startAppAndWaitForNext()?.component?.className)
        assertTrue(PrefsManager.getAccountDeletedNotice())
        assertFalse(PrefsManager.isLoggedIn())
    }

    @Test
    fun startWithExpiredSessionRestoresFromDevice() {
        // This token is unknown to the panel. The test expects the session to be restored by
        // device id as alice, with profiles synced.
        PrefsManager.setAuthToken("tok-unknown")
        startAppAndWaitForNext()
        assertEquals("alice", PrefsManager.getUserInfo()?.username)
        assertTrue(PrefsManager.serverProfiles.isNotEmpty())
    }

    @Test
    fun loginSyncsProfilesAndWrongPasswordIsRefused() {
        // A wrong password gives a failed Result carrying the panel's French message, not an
        // exception.
        val bad = runBlocking { ApiClient.login("alice", "nope", hwid) }
        assertEquals("Identifiants incorrects", bad.exceptionOrNull()?.message)
        signIn("alice", "alice-pass")
        // After sign-in, the synced profiles cover 11 distinct protocols.
        assertEquals(11, PrefsManager.serverProfiles.map { it.protocol }.distinct().size)
        assertTrue(runBlocking { ApiClient.logout() }.isSuccess)
    }

    @Test
    fun updateCheckOffersOnlyNewerVersion() = runBlocking {
        // With the app's own version code, the panel offers 1.2.0. With version code 2, the test
        // expects no offer, so the Result is a failure.
        assertEquals("1.2.0", ApiClient.checkUpdate(BuildConfig.VERSION_CODE).getOrNull()?.versionName)
        assertTrue(ApiClient.checkUpdate(2).isFailure)
    }

    @Test
    fun paymentStaysPendingUntilCancelledAndCodesAreRefused() = runBlocking {
        // The payment is tied to hwid: the same reference queried with another device id comes
        // back with ok false.
        val created = ApiClient.createPayment(hwid, 1, 2000, "mobile_money")
        val ref = created.data!!.reference
        assertEquals("pending", ApiClient.paymentStatus(ref, hwid).data?.status)
        assertFalse(ApiClient.paymentStatus(ref, "autre-appareil").ok)
        assertTrue(ApiClient.cancelPayment(ref, hwid))
        assertEquals("cancelled", ApiClient.paymentStatus(ref, hwid).data?.status)
        // Redeeming this code is refused with HTTP 400, and ok is false rather than an exception
        // being thrown.
        val code = ApiClient.redeemCode(hwid, "CODE-123")
        assertFalse(code.ok)
        assertEquals(400, code.httpCode)
    }

    @Test
    fun trialOpensDeviceBoundSession() = runBlocking {
        // The trial's token and user are stored by applyAuth, and the stored user must then count
        // as bound to this device.
        val r = ApiClient.startTrial(hwid)
        assertTrue(r.ok)
        SessionManager.applyAuth(r.data!!.token!!, r.data!!.user!!)
        assertTrue(SessionManager.isDeviceBound(PrefsManager.getUserInfo()))
        assertNotNull(PrefsManager.getAuthToken())
    }

    /** [root] and every view below it, parents first. */
    private fun views(root: android.view.View): Sequence<android.view.View> = sequence {
        yield(root)
        // The recursion yields a parent before its children, so the order is depth-first pre-order
        // over the whole tree.
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /**
     * Matches any TextView whose text starts with label, so Buttons and plain labels alike. The
     * first match in pre-order wins. The NoSuchElementException is what the runCatching polls
     * below use to wait until a label appears.
     */
    private fun button(root: android.view.View, label: String): android.view.View =
        views(root).firstOrNull { it is android.widget.TextView && it.text.toString().startsWith(label) } ?: throw NoSuchElementException(label)

    @Test
    fun loginScreenShowsEachErrorThenSignsIn() {
        val c = Robolectric.buildActivity(com.renletor.vpn.activities.LoginActivity::class.java).setup()
        val a = c.get()
        val err = a.findViewById<android.widget.TextView>(R.id.tvError)
        // An empty form is checked first: the username error comes before the password error.
        a.findViewById<android.view.View>(R.id.btnLogin).performClick()
        assertEquals(a.getString(R.string.error_username_required), err.text.toString())
        a.findViewById<android.widget.EditText>(R.id.etUsername).setText("alice")
        a.findViewById<android.view.View>(R.id.btnLogin).performClick()
        assertEquals(a.getString(R.string.error_password_required), err.text.toString())
        a.findViewById<android.widget.EditText>(R.id.etPassword).setText("faux")
        a.findViewById<android.view.View>(R.id.btnLogin).performClick()
        // The server's refusal arrives asynchronously, so the error text is polled instead of read
        // right away.
        assertTrue(waitUntil { err.text.toString() == "Identifiants incorrects" })
        a.findViewById<android.widget.EditText>(R.id.etPassword).setText("alice-pass")
        a.findViewById<android.view.View>(R.id.btnLogin).performClick()
        // A successful sign-in finishes the activity with RESULT_OK.
        assertTrue(waitUntil { a.isFinishing })
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(PrefsManager.isLoggedIn())
        assertEquals(11, PrefsManager.serverProfiles.size)
    }

    @Test
    fun mainTabsOfferUpdateAndMenuOpensItsScreens() {
        signIn("alice", "alice-pass")
        // Setting the peak to twice the remaining time makes the ring show remaining / peak. For
        // example, if R ms remain, the peak is 2R, so the fraction is R / 2R = 0.5, as checked
        // below.
        PrefsManager.accessPeakMs = 2 * SessionManager.remainingMs(PrefsManager.getUserInfo())
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // peekNextStartedActivity leaves the intent in the queue, so the next line can still take
        // it and check that it opens the update screen.
        assertTrue(waitUntil { shadowOf(a).peekNextStartedActivity() != null })
        val update = shadowOf(a).nextStartedActivity
        assertEquals(com.renletor.vpn.activities.UpdateActivity::class.java.name, update.component?.className)
        assertEquals("1.2.0", update.getStringExtra("version"))
        a.findViewById<android.view.View>(R.id.nav_menu).performClick()
        // Runs the posted work so the menu is showing before its views are searched.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.5f, views(a.window.decorView).filterIsInstance<com.renletor.vpn.utils.RingProgressView>().single().fraction, 0.01f)
        // Each menu click starts one activity, and nextStartedActivity pops it, so the following
        // check sees only the next screen.
        button(a.window.decorView, "Recherche d'IP").performClick()
        assertEquals(com.renletor.vpn.activities.IpFinderActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        button(a.window.decorView, "À propos").performClick()
        assertEquals(com.renletor.vpn.activities.CreditsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun menuSpeedTestMeasuresLatencyAndBothRates() {
        // Runs as a guest: the speed test needs no session.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<android.view.View>(R.id.nav_menu).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        button(a.window.decorView, "Test de vitesse").performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
        button(dialog, "Lancer le test").performClick()
        // The test may take up to 60 s. It ends when a "Terminé" button has appeared in the
        // dialog.
        assertTrue(waitUntil(60_000) { runCatching { button(dialog, "Terminé") }.isSuccess })
        // Reads the first child of the label's parent, which is where the test expects each
        // measured number to sit, next to its label.
        fun value(label: String) = ((button(dialog, label).parent as android.view.ViewGroup).getChildAt(0) as android.widget.TextView).text.toString()
        assertNotNull(value("Latence").toIntOrNull())
        assertTrue(value("Descendant").toDouble() > 0)
        assertTrue(value("Montant").toDouble() > 0)
    }

    @Test
    fun ipFinderEndsFoundOnThisMachineAndGivesUpAfterItsAttempts() {
        // Builds a fresh IpFinderActivity for each run. The first EditText gets the targets and
        // the second the attempt count. The returned status view is found by its initial text
        // "Prêt.", before the search changes it.
        fun run(targets: String, attempts: String): android.widget.TextView {
            val a = Robolectric.buildActivity(com.renletor.vpn.activities.IpFinderActivity::class.java).setup().get()
            val root = a.window.decorView
            val fields = views(root).filterIsInstance<android.widget.EditText>().toList()
            fields[0].setText(targets); fields[1].setText(attempts)
            val status = button(root, "Prêt.") as android.widget.TextView
            button(root, "Démarrer la recherche").performClick()
            return status
        }
        val found = run("127.0.0.*", "2")
        assertTrue(waitUntil { found.text.toString() == "IP trouvée : 127.0.0.1" })
        val nm = ctx.getSystemService(android.app.NotificationManager::class.java)
        assertEquals("IP trouvée", shadowOf(nm).allNotifications.single().extras.getString("android.title"))
        // Stopped while in airplane mode (root path), the search turns airplane mode off again.
        val airplane = java.io.File(System.getenv("RENLETOR_AIRPLANE_STATE")).apply { delete() }
        val stopped = run("10.9.9.9", "1")
        // The search writes "enable" when it turns airplane mode on to change the IP. "Arrêter"
        // must then lead to "disable".
        assertTrue(waitUntil { airplane.isFile && airplane.readText().trim() == "enable" })
        button(stopped.rootView, "Arrêter").performClick()
        assertTrue(waitUntil { airplane.readText().trim() == "disable" })
        val missed = run("10.9.9.9", "1")
        // Each poll advances the looper by 2 s, so the search's timed delays run out long before
        // the real 150 s limit.
        assertTrue(waitUntil(150_000, each = { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)) }) {
            missed.text.startsWith("Aucune IP trouvée en 1 essais")
        })
    }

    @Test
    fun subscriptionPaymentStaysPendingAndCodeIsRefused() {
        // The config is loaded first, so the subscription screen has plans to show.
        runBlocking { AppConfigStore.refresh(ctx) }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.navigateTo("subscription")
        shadowOf(Looper.getMainLooper()).idle()
        button(a.window.decorView, "1 mois").performClick()
        assertTrue(waitUntil { runCatching { button(a.window.decorView, "Paiement en attente") }.isSuccess })
        // A pending payment does not sign the user in, and neither does a refused code later on.
        assertFalse(PrefsManager.isLoggedIn())
        button(a.window.decorView, "Annuler le paiement").performClick()
        assertTrue(waitUntil { runCatching { button(a.window.decorView, "Paiement annulé") }.isSuccess })
        // The code field is the EditText in the same group as the "Valider le code" button.
        val form = button(a.window.decorView, "Valider le code").parent as android.view.ViewGroup
        (0 until form.childCount).map { form.getChildAt(it) }.filterIsInstance<android.widget.EditText>().first().setText("CODE-123")
        button(a.window.decorView, "Valider le code").performClick()
        assertTrue(waitUntil { runCatching { button(a.window.decorView, "Code invalide") }.isSuccess })
        assertFalse(PrefsManager.isLoggedIn())
    }

    @Test
    fun homeConnectTapReachesVpnManagerAndKeepsGuestsFromPremium() {
        // Runs with no sign-in. A tap on a premium-only profile must leave VpnManager
        // DISCONNECTED.
        val guest = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        PrefsManager.serverProfiles = listOf(com.renletor.vpn.models.VpnProfile(id = 1, name = "Premium", protocol = "SSH", host = "127.0.0.1", port = 22, isPremium = true))
        guest.findViewById<android.view.View>(R.id.btnConnect).performClick()
        assertEquals(com.renletor.vpn.vpn.VpnManager.VpnState.DISCONNECTED, com.renletor.vpn.vpn.VpnManager.state.value)

        signIn("alice", "alice-pass")
        // The test expects this id to select the panel's profile named "SSH local", which is
        // checked below.
        PrefsManager.lastUsedProfileId = 2
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<android.view.View>(R.id.btnConnect).performClick()
        // The VPN permission screen opens first; the user accepts it.
        shadowOf(a).nextStartedActivityForResult?.let { shadowOf(a).receiveResult(it.intent, android.app.Activity.RESULT_OK, null) }
        // VpnManager is a process-wide object. The finally block calls disconnect, whose
        // onServiceStopped resets the state to DISCONNECTED and clears the timing and traffic,
        // even when an assertion fails.
        try {
            assertEquals(com.renletor.vpn.vpn.VpnManager.VpnState.CONNECTING, com.renletor.vpn.vpn.VpnManager.state.value)
            assertEquals("SSH local", com.renletor.vpn.vpn.VpnManager.currentProfile?.name)
        } finally {
            com.renletor.vpn.vpn.VpnManager.disconnect(a)
        }
    }

    @Test
    fun profilesTabSyncsFromPanelAndSelectsAServer() {
        signIn("alice", "alice-pass")
        // The profile list is cleared, so the list can only be filled by a sync from the panel.
        PrefsManager.serverProfiles = emptyList()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.navigateTo("profiles")
        val list = a.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerProfiles)
        assertTrue(waitUntil { list.adapter?.itemCount == 11 })
        assertEquals(android.view.View.GONE, a.findViewById<android.view.View>(R.id.bannerGuest).visibility)
        // Measuring and laying out the RecyclerView makes it create view holders. Without this,
        // findViewHolderForAdapterPosition finds none.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(PrefsManager.lastUsedProfileId > 0)
        // Picking a server selects it and brings the home tab back.
        assertTrue(a.supportFragmentManager.findFragmentByTag("home")!!.isVisible)
    }
}
