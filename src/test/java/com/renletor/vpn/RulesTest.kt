/*
 * Checks the app's pure helpers one rule at a time: IP target parsing and matching, ISO time
 * parsing, byte formatting, V2Ray and Hysteria config generation, engine error translation, native
 * command templating and DNS ordering. Tests that depend on settings write PrefsManager first
 * (adBlockEnabled, dns), then call the builder that reads them. Builders return JSON or YAML text,
 * which the tests parse or search for the fields that matter.
 */
package com.renletor.vpn

import com.google.gson.JsonParser
import com.renletor.vpn.engine.EngineErrors
import com.renletor.vpn.engine.HysteriaConfigBuilder
import com.renletor.vpn.engine.NativeCore
import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.utils.DnsChoice
import com.renletor.vpn.utils.FormatUtils
import com.renletor.vpn.utils.IpMatcher
import com.renletor.vpn.utils.PrefsManager
import com.renletor.vpn.vpn.V2RayConfigBuilder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * A well-formed UUID string. At 399 it is padded with spaces to show that validate accepts
     * surrounding whitespace.
     */
    private val uuid = "0b8d3c5e-1f2a-4b3c-9d4e-5f6a7b8c9d0e"

    @Test
    fun ipMatcherFormats() {
        // Targets can be separated by newline, semicolon or comma. Four forms are used: an exact
        // address, a prefix ending in a dot, a CIDR block and a * wildcard for one octet.
        val t = IpMatcher.parseTargets("41.138.10.5\n41.138.;10.0.0.0/8, 192.168.*.7")
        assertTrue(IpMatcher.matches("41.138.10.5", t))
        assertTrue(IpMatcher.matches("41.138.99.1", t))
        assertTrue(IpMatcher.matches("10.200.3.4", t))
        assertTrue(IpMatcher.matches("192.168.44.7", t))
        // Prefixes match only on whole octets: "41.138." does not cover 41.13.x.x, and "41" does
        // not cover 411.x.x.x.
        assertFalse(IpMatcher.matches("41.13.1.1", t))
        assertFalse(IpMatcher.matches("192.168.44.8", t))
        assertTrue(IpMatcher.matches("41.1.2.3", listOf("41")))
        assertFalse(IpMatcher.matches("411.1.2.3", listOf("41")))
        // A mask wider than 32 bits matches nothing instead of failing.
        assertFalse(IpMatcher.matches("10.0.0.1", listOf("10.0.0.0/33")))
        assertFalse(IpMatcher.isValidTarget("41.a"))
    }

    @Test
    fun parseIsoMillisHandlesOffsetsAndJunk() {
        assertEquals(0L, FormatUtils.parseIsoMillis("1970-01-01T00:00:00"))
        // An offset gives the local time, so UTC is that time minus the offset. For +02:00 that is
        // 0 − 7,200,000 ms. For -01:30 it is 0 + 5,400,000 ms.
        assertEquals(-2 * 3600_000L, FormatUtils.parseIsoMillis("1970-01-01T00:00:00+02:00"))
        assertEquals(90 * 60_000L, FormatUtils.parseIsoMillis("1970-01-01T00:00:00-01:30"))
        // A date with no time part, or text that is not a date, yields null.
        assertNull(FormatUtils.parseIsoMillis("2024-01-01"))
        assertNull(FormatUtils.parseIsoMillis("pas-une-date-du-tout"))
    }

    @Test
    fun formatBytesNamesItsUnitInEachRange() {
        // Units step by 1024. Ko uses one decimal and Mo/Go use two. For example, 1536 / 1024 =
        // 1.5 Ko.
        assertEquals("512 o", FormatUtils.formatBytes(512))
        assertEquals("1.5 Ko", FormatUtils.formatBytes(1536))
        assertEquals("1.50 Mo", FormatUtils.formatBytes(1536L * 1024))
        assertEquals("2.00 Go", FormatUtils.formatBytes(2L * 1024 * 1024 * 1024))
    }

    @Test
    fun v2rayValidateRejectsBrokenProfiles() {
        val ok = VpnProfile(protocol = "V2RAY_VMESS", host = "example.org", port = 443, v2rayUuid = " $uuid ")
        assertNull(V2RayConfigBuilder.validate(ok))
        // Each broken field is refused on its own: port 0, a blank host, a UUID that is not valid
        // for VLESS, or an empty secret for Trojan. SSH needs no UUID.
        assertNotNull(V2RayConfigBuilder.validate(ok.copy(port = 0)))
        assertNotNull(V2RayConfigBuilder.validate(ok.copy(host = " ")))
        assertNotNull(V2RayConfigBuilder.validate(ok.copy(protocol = "V2RAY_VLESS", v2rayUuid = "abc")))
        assertNotNull(V2RayConfigBuilder.validate(ok.copy(protocol = "V2RAY_TROJAN", v2rayUuid = "")))
        assertNull(V2RayConfigBuilder.validate(ok.copy(protocol = "SSH", v2rayUuid = "")))
    }

    @Test
    fun v2rayBuildWritesOutboundTransportAndAdBlock() {
        PrefsManager.adBlockEnabled = true
        val p = VpnProfile(protocol = "V2RAY_VLESS", host = "1.2.3.4", port = 443, v2rayUuid = uuid,
            v2rayNetwork = "ws", v2rayPath = "/ws", v2raySni = "cdn.example.org", v2rayTls = true)
        val cfg = JsonParser.parseString(V2RayConfigBuilder.build(p, listOf("9.9.9.9"))).asJsonObject
        val out = cfg.getAsJsonArray("outbounds")[0].asJsonObject
        assertEquals("vless", out["protocol"].asString)
        val stream = out.getAsJsonObject("streamSettings")
        assertEquals("tls", stream["security"].asString)
        assertEquals("cdn.example.org", stream.getAsJsonObject("tlsSettings")["serverName"].asString)
        // With a ws transport, the SNI is also used as the WebSocket Host header, not the raw IP
        // host.
        assertEquals("cdn.example.org", stream.getAsJsonObject("wsSettings").getAsJsonObject("headers")["Host"].asString)
        // The first inbound listens locally on 10808.
        assertEquals(10808, cfg.getAsJsonArray("inbounds")[0].asJsonObject["port"].asInt)
        val rules = cfg.getAsJsonObject("routing").getAsJsonArray("rules")
        // The second routing rule sends matched traffic to the block outbound, because
        // adBlockEnabled was set above.
        assertEquals("block", rules[1].asJsonObject["outboundTag"].asString)
        // A Shadowsocks profile with no method set gets aes-256-gcm in the server entry.
        val ss = JsonParser.parseString(V2RayConfigBuilder.build(p.copy(protocol = "SHADOWSOCKS", ssPassword = "pw"))).asJsonObject
            .getAsJsonArray("outbounds")[0].asJsonObject
        assertEquals("aes-256-gcm", ss.getAsJsonObject("settings").getAsJsonArray("servers")[0].asJsonObject["method"].asString)
    }

    @Test
    fun hysteriaConfigQuotesAndBracketsIpv6() {
        val p = VpnProfile(protocol = "HYSTERIA", host = "hy.example.org", port = 8443, udpAuth = "a\"b", udpObfs = "")
        // An IPv6 server address is bracketed before the port. The SNI still comes from the
        // profile's host name.
        val y = HysteriaConfigBuilder.build(p, 10808, "::1")
        assertTrue(y.contains("server: \"[::1]:8443\""))
        // The auth value is double-quoted, with its inner quote escaped.
        assertTrue(y.contains("auth: \"a\\\"b\""))
        assertTrue(y.contains("sni: \"hy.example.org\""))
        assertFalse(y.contains("obfs:"))
        assertTrue(HysteriaConfigBuilder.build(p.copy(udpObfs = "x"), 10808).contains("salamander"))
    }

    @Test
    fun engineErrorsTranslateRawOutput() {
        // Raw engine output is mapped to readable French messages. Empty output means the engine
        // did not start.
        assertTrue(EngineErrors.friendly("xray", "failed: invalid uuid").contains("identifiant invalide"))
        assertTrue(EngineErrors.friendly("xray", "listen tcp: bind: address already in use").contains("port local"))
        assertTrue(EngineErrors.friendly("xray", "").contains("n'a pas démarré"))
        // diagnoseTraffic gives a hint for known failures, such as TLS trust (pointing to the SNI)
        // or a failed DNS lookup, and null for anything else.
        assertTrue(EngineErrors.diagnoseTraffic("x509: certificate signed by unknown authority")!!.contains("SNI"))
        assertTrue(EngineErrors.diagnoseTraffic("lookup foo.example failed")!!.contains("introuvable"))
        assertNull(EngineErrors.diagnoseTraffic("all good"))
    }

    @Test
    fun nativeCoreCommandSubstitutesTemplate() {
        // The template is trimmed and split on whitespace before {CONFIG} is replaced. That is why
        // "/a b.json" stays a single argument.
        val cmd = NativeCore.command(File("/bin/x"), "  run -config {CONFIG} ", mapOf("CONFIG" to "/a b.json"))
        assertEquals(listOf("/bin/x", "run", "-config", "/a b.json"), cmd)
        // A blank template leaves only the binary path.
        assertEquals(listOf("/bin/x"), NativeCore.command(File("/bin/x"), " ", emptyMap()))
    }

    @Test
    fun dnsLookupServersOrderFollowsPreference() {
        PrefsManager.dns = "1.0.0.1"
        assertEquals(listOf("1.0.0.1", "9.9.9.9", "8.8.8.8", "1.1.1.1"), DnsChoice.lookupServers(listOf("9.9.9.9")))
        // NETWORK sets no preference, so only the given and built-in servers remain, and the
        // tunnel uses 8.8.8.8.
        PrefsManager.dns = DnsChoice.NETWORK
        assertEquals(listOf("9.9.9.9", "8.8.8.8", "1.1.1.1"), DnsChoice.lookupServers(listOf("9.9.9.9")))
        assertEquals("8.8.8.8", DnsChoice.tunnelDns())
    }
}
