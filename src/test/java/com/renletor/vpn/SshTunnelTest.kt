package com.renletor.vpn

import com.renletor.vpn.engine.SshConnector
import com.renletor.vpn.engine.SshSocksProxy
import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.models.VpnProtocol
import java.net.InetSocketAddress
import java.net.Proxy
import java.nio.file.Path
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import panel.PanelServer

/** SSH over Debian's sshd on 127.0.0.1:2222 (src/build/peers.sh), SOCKS side through SshSocksProxy. */
@RunWith(RobolectricTestRunner::class)
class SshTunnelTest {

    private val profile = VpnProfile(name = "SSH local", protocol = "SSH", host = "127.0.0.1", port = 2222,
        sshUser = "vpnuser", sshPass = "vpnpass")

    @Test
    fun socksProxyCarriesTrafficThroughSsh() {
        val panel = PanelServer(Path.of("stubs/panel/panel.json"))
        val port = panel.start(0)
        val session = SshConnector.connect(profile, profile.host, profile.port, VpnProtocol.SSH)
        val proxy = SshSocksProxy(session, 10808).apply { start() }
        try {
            val client = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808))).build()
            val body = client.newCall(Request.Builder().url("http://127.0.0.1:$port/api/client/config").build()).execute().use { it.body!!.string() }
            assertTrue(body.contains("\"success\":true"))
            assertTrue(proxy.isAlive())
        } finally {
            proxy.stop()
            panel.stop()
        }
    }

    @Test
    fun refusedPasswordGivesFriendlyMessage() {
        val e = runCatching { SshConnector.connect(profile.copy(sshPass = "faux"), profile.host, profile.port, VpnProtocol.SSH) }.exceptionOrNull()
        assertEquals("Authentification SSH refusée (identifiant ou mot de passe incorrect).", SshConnector.friendlyError(e as Exception))
    }
}
