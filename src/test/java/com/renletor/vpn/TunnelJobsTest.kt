/*
 * Runs end-to-end connection tests. Before each test, a panel server is built from panel.json and
 * started on a free loopback port, and its address goes into the system properties
 * renletor.panel_url and renletor.probe_host. Tun2SocksProcessService is also made bindable
 * through Host. Each test stores one profile in PrefsManager, presses Connect on a newly set up
 * MainActivity, then reads VpnManager's state, lastError and traffic counters, and the
 * notifications posted. Waiting goes through the local waitUntil, which calls Host.pump on every
 * round, because services the app starts, stops or binds only run when pumped. After each test the
 * VPN is disconnected, any remaining services are destroyed and the panel is stopped.
 */
package com.renletor.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import com.renletor.vpn.activities.MainActivity
import com.renletor.vpn.engine.NativeCore
import com.renletor.vpn.engine.XrayEngine
import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.services.Tun2SocksProcessService
import com.renletor.vpn.utils.PrefsManager
import com.renletor.vpn.vpn.VpnManager
import com.renletor.vpn.vpn.VpnManager.VpnState
import host.Host
import host.HostVpnBuilder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.nio.file.Files
import java.nio.file.Path
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

/**
 * Each protocol family connects from the home screen's button through VpnManager and the VPN service
 * (run by the host stand-in, stubs/host) against real peers on loopback (src/build/peers.sh) or the
 * engines' stand-ins (stubs/native), then carries HTTP to the panel stand-in through the SOCKS port.
 */
@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest {

    private lateinit var panel: PanelServer
    private var panelPort = 0
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // A new server per test, so sessions, payments and heartbeats recorded in one test never
        // reach the next.
        panel = PanelServer(Path.of("stubs/panel/panel.json"))
        // Port 0 lets the system choose a free port, and the two URLs below are built from the
        // port this returns, so they can only be set after start.
        panelPort = panel.start(0)
        System.setProperty("renletor.panel_url", "http://127.0.0.1:$panelPort")
        System.setProperty("renletor.probe_host", "localhost:$panelPort")
        // Makes bindService hand out this service's binder; Host.pump registers it again whenever
        // it has been destroyed.
        Host.bindable(app, Tun2SocksProcessService::class.java)
    }

    @After
    fun stop() {
        // Disconnects first and waits with pumping, so the service runs its own stop path before
        // stopAll destroys what is left. The extra pump carries out stop requests issued after the
        // last round of waiting.
        VpnManager.disconnect(app)
        waitUntil { VpnManager.state.value == VpnState.DISCONNECTED }
        Host.pump(app)
        Host.stopAll()
        panel.stop()
    }

    /** Waits while the host runs the services that the app starts. */
    private fun waitUntil(what: () -> Boolean) = waitUntil(20_000, { Host.pump(app) }, what)

    /** Taps Connect on the home tab with [profile] selected and accepts the VPN permission. */
    private fun connectFromHome(profile: VpnProfile): VpnState {
        // Stores this profile as the only server and as the last used one, which is the one the
        // connect button is expected to pick.
        PrefsManager.serverProfiles = listOf(profile)
        PrefsManager.lastUsedProfileId = profile.id
        // setup() takes the activity through create, start, resume and visible, as opening the app
        // would.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btnConnect).performClick()
        // Any activity the click started for a result is answered with RESULT_OK, which accepts
        // the permission prompt; when none was started, the let block is skipped.
        shadowOf(a).nextStartedActivityForResult?.let { shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, null) }
        // Returns on the first round where the state has left CONNECTING. If that never happens
        // within 20 seconds, waitUntil gives false and CONNECTING is returned, which fails the
        // callers' assertions.
        waitUntil { VpnManager.state.value != VpnState.CONNECTING }
        return VpnManager.state.value
    }

    /**
     * Requests the panel's config through the local SOCKS5 port 10808 that a connected tunnel is
     * expected to open. Any connection or proxy failure throws, and the SSH test's stop check
     * counts such a throw as the tunnel being gone.
     */
    private fun getThroughSocks(): String =
        OkHttpClient.Builder().proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808))).build()
            .newCall(Request.Builder().url("http://localhost:$panelPort/api/client/config").build()).execute().use { it.body!!.string() }

    /**
     * Base SSH profile; the other SSH-family tests copy it and change the protocol, port or
     * password.
     */
    private val ssh = VpnProfile(id = 2, name = "SSH local", protocol = "SSH", host = "127.0.0.1", port = 2222, sshUser = "vpnuser", sshPass = "vpnpass")

    @Test
    fun sshConnectsCarriesTrafficAndStopsFromItsNotification() {
        signIn("alice", "alice-pass")
        // lastError is passed as the assertion message, so a failed connect shows the app's own
        // error text.
        assertEquals(VpnManager.lastError, VpnState.CONNECTED, connectFromHome(ssh))
        assertTrue(getThroughSocks().contains("\"success\":true"))
        assertTrue(VpnManager.pingMs >= 0)
        // The panel records every heartbeat body before it checks the token, so this counts
        // heartbeats sent, whatever the panel answered.
        assertEquals(1, panel.heartbeats.size)
        // The list is what HostVpnBuilder recorded at establish(): the tun must get this address,
        // a default IPv4 route and this DNS server, and must leave the app's own package outside
        // the VPN.
        assertEquals(listOf("address 10.10.10.1/24", "route 0.0.0.0/0", "dns 8.8.8.8", "disallowed com.renletor.vpn"), HostVpnBuilder.lastTun)

        // Finds the connected notification by its title and fires its stop action, as tapping the
        // button would.
        val card = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { it.extras.getString(Notification.EXTRA_TITLE) == "Connecté" }
        card.actions.first { it.title == "Arrêter" }.actionIntent.send()
        // Stopping counts only once the state is DISCONNECTED and a request through the SOCKS port
        // also fails.
        assertTrue(waitUntil { VpnManager.state.value == VpnState.DISCONNECTED && runCatching { getThroughSocks() }.isFailure })
    }

    @Test
    fun v2rayVmessConnectsThroughLocalServerAndReconnectsFromTheLostCard() {
        val vmess = VpnProfile(id = 1, name = "VMess local", protocol = "V2RAY_VMESS", host = "127.0.0.1", port = 10086,
            v2rayUuid = "0b8d3c5e-1f2a-4b3c-9d4e-5f6a7b8c9d0e", v2rayNetwork = "tcp")
        assertEquals(VpnManager.lastError, VpnState.CONNECTED, connectFromHome(vmess))
        assertTrue(getThroughSocks().contains("\"success\":true"))

        // Stops the engine from outside VpnManager; the test then expects the lost-connection
        // notification rather than a plain disconnect.
        XrayEngine.stop()
        assertTrue(waitUntil { VpnManager.state.value == VpnState.DISCONNECTED })
        val lost = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { it.extras.getString(Notification.EXTRA_TITLE) == "Connexion perdue" }
        lost.actions.first { it.title == "Reconnecter" }.actionIntent.send()
        // Reconnecting counts only when the state is CONNECTED again and the engine reports that
        // it is running.
        assertTrue(waitUntil { VpnManager.state.value == VpnState.CONNECTED && XrayEngine.isRunning })
    }

    @Test
    fun sshOverTlsConnects() {
        val ssl = ssh.copy(protocol = "SSH_SSL", port = 8443, v2raySni = "localhost")
        assertEquals(VpnManager.lastError, VpnState.CONNECTED, connectFromHome(ssl))
        assertTrue(getThroughSocks().contains("\"success\":true"))
    }

    @Test
    fun slowDnsConnectsThroughItsRelay() {
        val dns = ssh.copy(protocol = "SLOWDNS", slowdnsNs = "ns.example.org", slowdnsKey = "0000")
        assertEquals(VpnManager.lastError, VpnState.CONNECTED, connectFromHome(dns))
        assertTrue(getThroughSocks().contains("\"success\":true"))
    }

    @Test
    fun hysteriaConnectsThroughItsStandIn() {
        val hy = VpnProfile(id = 6, name = "Hysteria local", protocol = "HYSTERIA", host = "127.0.0.1", port = 10090, udpAuth = "hy-pass")
        assertEquals(VpnManager.lastError, VpnState.CONNECTED, connectFromHome(hy))
        assertTrue(getThroughSocks().contains("\"success\":true"))
    }

    @Test
    fun wireGuardConnectsOnceItsPeerAnswersAndCountsTraffic() {
        // A free loopback UDP port. The thread sends every datagram back to its sender, which is
        // enough for both traffic counters to move.
        val peer = DatagramSocket(0, InetAddress.getLoopbackAddress())
        Thread {
            val packet = DatagramPacket(ByteArray(1500), 1500)
            // The loop runs until close() in the finally block makes receive throw; runCatching
            // swallows that, and the thread ends.
            runCatching { while (true) { peer.receive(packet); peer.send(packet) } }
        }.start()
        try {
            val wg = VpnProfile(id = 11, name = "WireGuard local", protocol = "WIREGUARD", host = "127.0.0.1", port = peer.localPort,
                wgPrivateKey = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", wgPublicKey = "AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE=",
                wgClientAddress = "10.0.0.2/32")
            assertEquals(VpnManager.lastError, VpnState.CONNECTED, connectFromHome(wg))
            assertEquals("address 10.0.0.2/32", HostVpnBuilder.lastTun[0])
            // Both counters must exceed zero, which needs packets to reach the peer and its echoes
            // to come back.
            assertTrue(waitUntil { VpnManager.traffic.first > 0 && VpnManager.traffic.second > 0 })
        } finally {
            // Closing ends the echo thread, also when an assertion above has failed.
            peer.close()
        }
    }

    @Test
    fun missingEngineIsReported() {
        // An empty directory as nativeLibraryDir leaves no engine binary to find, so the connect
        // must end with the NativeCore.missing message for Xray.
        app.applicationInfo.nativeLibraryDir = Files.createTempDirectory("empty").toString()
        val vmess = VpnProfile(id = 1, name = "VMess", protocol = "V2RAY_VMESS", host = "127.0.0.1", port = 10086, v2rayUuid = "0b8d3c5e-1f2a-4b3c-9d4e-5f6a7b8c9d0e")
        assertEquals(VpnState.DISCONNECTED, connectFromHome(vmess))
        assertEquals(NativeCore.missing("Xray"), VpnManager.lastError)
    }

    @Test
    fun invalidProfileIsRefusedBeforeTheService() {
        val bad = VpnProfile(id = 1, name = "VMess", protocol = "V2RAY_VMESS", host = "127.0.0.1", port = 10086, v2rayUuid = "pas-un-uuid")
        assertEquals(VpnState.DISCONNECTED, connectFromHome(bad))
        assertEquals("Ce serveur est mal configuré (identifiant invalide). Contacte le support.", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(app).peekNextStartedService() == null)
    }

    @Test
    fun refusedSshPasswordIsReported() {
        assertEquals(VpnState.DISCONNECTED, connectFromHome(ssh.copy(sshPass = "faux")))
        assertEquals("Authentification SSH refusée (identifiant ou mot de passe incorrect).", VpnManager.lastError)
    }

    @Test
    fun heartbeatOfDeletedAccountDisconnectsAndLogsOut() {
        // There is no sign-in; the token is put straight into prefs. The panel answers a heartbeat
        // with 401 "Compte supprimé" when the token's user is marked deleted. The test expects
        // that answer to end the connection, set the deleted-account notice and log out.
        PrefsManager.setAuthToken("tok-carol")
        // The returned state is ignored; only the state after the heartbeat's answer is checked.
        connectFromHome(ssh)
        assertTrue(waitUntil { VpnManager.state.value == VpnState.DISCONNECTED })
        assertEquals(1, panel.heartbeats.size)
        assertTrue(PrefsManager.getAccountDeletedNotice())
        assertFalse(PrefsManager.isLoggedIn())
    }
}
