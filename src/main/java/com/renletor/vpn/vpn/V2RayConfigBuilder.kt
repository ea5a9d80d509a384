package com.renletor.vpn.vpn

import com.google.gson.Gson
import com.renletor.vpn.engine.XrayEngine
import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.models.VpnProtocol
import com.renletor.vpn.utils.DnsChoice
import com.renletor.vpn.utils.PrefsManager
import java.net.Inet4Address
import java.net.InetAddress

/**
 * Génère le JSON de configuration Xray à partir d'un [VpnProfile].
 *
 * Le trafic entrant arrive sur un socket local SOCKS5 (127.0.0.1:10808).
 */
object V2RayConfigBuilder {

    private val gson = Gson()

    /** Réseaux privés/locaux routés en direct, hors proxy. */
    private val PRIVATE_NETS = listOf(
        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16",
        "127.0.0.0/8", "169.254.0.0/16", "fc00::/7", "fe80::/10"
    )

    private val UUID_REGEX =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    /**
     * Retourne un message d'erreur lisible si le profil est objectivement mal
     * configuré, sinon null.
     *
     * Aucune vérification ne dépend du réseau ou du DNS local.
     */
    fun validate(p: VpnProfile): String? {
        // An unknown or unparsable protocol string becomes null here, so validation skips the
        // credential checks and only host and port are enforced.
        val protocol = runCatching { VpnProtocol.valueOf(p.protocol) }.getOrNull()

        // Port must be a valid TCP/UDP port, 1 to 65535; zero or negative values are rejected with
        // the same message as a blank host.
        if (p.host.isBlank() || p.port !in 1..65535) {
            return "Ce serveur est incomplet (adresse manquante). Contacte le support."
        }
        return when (protocol) {
            // The id is trimmed before matching, the same trim the VMess and VLESS builders apply,
            // so surrounding spaces in the stored UUID are accepted.
            VpnProtocol.V2RAY_VLESS, VpnProtocol.V2RAY_VMESS ->
                if (!UUID_REGEX.matches(p.v2rayUuid.trim()))
                    "Ce serveur est mal configuré (identifiant invalide). Contacte le support."
                else null
            // Trojan reuses the UUID field as its password; any non-blank value passes, with no
            // format check.
            VpnProtocol.V2RAY_TROJAN ->
                if (p.v2rayUuid.isBlank()) "Ce serveur est mal configuré (mot de passe manquant). Contacte le support."
                else null
            else -> null
        }
    }

    /**
     * Si [host] est un nom de domaine, on le résout (IPv4 de préférence) ;
     * sinon on le rend tel quel.
     * Retourne null si la résolution échoue.
     */
    fun resolveHost(host: String): String? {
        val h = host.trim()
        // A dotted quad of 1 to 3 digits per part, or any string with a colon (IPv6), skips DNS
        // entirely and is returned as trimmed.
        if (h.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")) || ':' in h) return h // déjà une IP
        return try {
            // With several addresses, the first IPv4 one wins; otherwise the first address of any
            // family is used.
            val addrs = InetAddress.getAllByName(h)
            (addrs.firstOrNull { it is Inet4Address } ?: addrs.firstOrNull())?.hostAddress
        } catch (e: Exception) {
            // Any lookup failure, including an unknown host, yields null rather than propagating.
            null
        }
    }

    /**
     * Retourne une copie du profil dont l'hôte est l'IP résolue, tout en conservant le
     * nom de domaine d'origine comme SNI (pour que la poignée de main TLS valide le
     * certificat même si l'on s'adresse à l'IP).
     */
    fun withResolvedAddress(p: VpnProfile, ip: String): VpnProfile =
        p.copy(
            host = ip,
            v2raySni = p.v2raySni.ifBlank { p.host }.trim()
        )

    /**
     * No resolution happens here; the host is written as given, so callers wanting an IP pass a
     * profile from withResolvedAddress.
     */
    fun build(profile: VpnProfile, dnsServers: List<String> = emptyList()): String {
        val adBlock = PrefsManager.adBlockEnabled

        val protocol = runCatching { VpnProtocol.valueOf(profile.protocol) }.getOrNull()

        // A null or unrecognised protocol falls back to a VMess outbound.
        val outbound = when (protocol) {
            VpnProtocol.V2RAY_VMESS  -> buildVmess(profile)
            VpnProtocol.V2RAY_VLESS  -> buildVless(profile)
            VpnProtocol.V2RAY_TROJAN -> buildTrojan(profile)
            VpnProtocol.SHADOWSOCKS  -> buildShadowsocks(profile)
            else                     -> buildVmess(profile)
        }

        val inbounds = listOf(
            mapOf(
                "tag"      to "socks-in",
                "port"     to XrayEngine.SOCKS_PORT,
                "listen"   to "127.0.0.1",
                "protocol" to "socks",
                "settings" to mapOf(
                    "auth"          to "noauth",
                    "udp"           to true,
                    "ip"            to "127.0.0.1"
                ),
                // sniffing activé seulement avec l'anti-pub, pour reconnaître les domaines
                "sniffing" to mapOf(
                    "enabled"    to adBlock,
                    "destOverride" to listOf("http", "tls"),
                    "routeOnly"  to true
                )
            )
        )

        // Xray sends traffic matching no routing rule to the first outbound, so the proxy outbound
        // must stay first; "direct" and "block" are the tags the routing rules point at.
        val outbounds = listOf(
            outbound,
            mapOf("protocol" to "freedom",  "tag" to "direct"),
            mapOf("protocol" to "blackhole","tag" to "block")
        )

        // DNS : serveur DNS interne (dns-in) géré par xray, dont le trafic est routé
        // en "direct". UseIPv4 : on ne demande que des adresses IPv4.
        val dns = mapOf(
            "servers"       to DnsChoice.lookupServers(dnsServers),
            "tag"           to "dns-in",
            "queryStrategy" to "UseIPv4"
        )

        // Rules are evaluated in order and the first match wins, so the DNS rule comes first and
        // DNS queries are never blackholed by the ad list.
        val routeDns = listOf(
            mapOf(
                "type" to "field", "inboundTag" to listOf("dns-in"), "outboundTag" to "direct"
            )
        )
        // Adblock : on BLOQUE (blackhole) les domaines pub/tracker.
        val blockAds = if (adBlock) listOf(
            mapOf(
                "type" to "field",
                "domain" to AD_DOMAINS.map { "domain:$it" },
                "outboundTag" to "block"
            )
        ) else emptyList()

        // With AsIs, domains are not resolved for routing, so PRIVATE_NETS only matches
        // destinations that are already IP addresses.
        val routing = mapOf(
            // le serveur DNS interne est routé en direct; l'adblock bloque ensuite ; les
            // réseaux privés passent en direct ; le reste passe par le proxy.
            "domainStrategy" to "AsIs",
            "rules" to routeDns + blockAds + listOf(
                mapOf(
                    "type"        to "field",
                    "ip"          to PRIVATE_NETS,
                    "outboundTag" to "direct"
                )
            )
        )

        val config = mapOf(
            "log"       to mapOf("loglevel" to "info"),
            "inbounds"  to inbounds,
            "outbounds" to outbounds,
            "dns"       to dns,
            "routing"   to routing
        )

        return gson.toJson(config)
    }

    /**
     * Domaines de tracking/publicité bloqués quand l'anti-pub est activé.
     * Routés vers l'outbound `block` (blackhole).
     */
    val AD_DOMAINS = listOf(
        // réseaux pub / SSP / DSP
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "adservice.google.com", "pagead2.googlesyndication.com",
        "googletagservices.com", "googletagmanager.com", "google-analytics.com",
        "admob.com", "app-measurement.com",
        "an.facebook.com", "ads.facebook.com", "ads.tiktok.com", "ads-api.tiktok.com",
        "ads.youtube.com", "unityads.unity3d.com", "unity3d.com/ads",
        "applovin.com", "adcolony.com", "mopub.com", "chartboost.com",
        "vungle.com", "ironsrc.com", "inmobi.com", "startapp.com",
        "taboola.com", "outbrain.com", "criteo.com", "criteo.net",
        "adnxs.com", "rubiconproject.com", "pubmatic.com", "openx.net",
        "moatads.com", "scorecardresearch.com", "amazon-adsystem.com",
        "ads.yahoo.com", "adsrvr.org", "smaato.net", "flurry.com",
        "adjust.com", "ads.twitter.com", "adform.net", "casalemedia.com",
        "yieldmo.com", "bidswitch.net", "popads.net", "propellerads.com",
        "adsterra.com", "exoclick.com", "juicyads.com", "trafficjunky.com",
        "revcontent.com", "mgid.com"
    )

    // ─── Constructeurs par protocole ─────────────────────────────────────

    private fun buildVmess(p: VpnProfile): Map<String, Any> = mapOf(
        "protocol" to "vmess",
        "settings" to mapOf(
            "vnext" to listOf(
                mapOf(
                    "address" to p.host.trim(), "port" to p.port,
                    "users" to listOf(mapOf(
                        "id" to p.v2rayUuid.trim(), "alterId" to p.v2rayAlterId, "security" to "auto"
                    ))
                )
            )
        ),
        "streamSettings" to buildStreamSettings(p, forceTls = false),
        "tag" to "proxy"
    )

    private fun buildVless(p: VpnProfile): Map<String, Any> = mapOf(
        "protocol" to "vless",
        "settings" to mapOf(
            "vnext" to listOf(
                mapOf(
                    "address" to p.host.trim(), "port" to p.port,
                    "users" to listOf(mapOf(
                        "id" to p.v2rayUuid.trim(), "encryption" to "none"
                    ))
                )
            )
        ),
        "streamSettings" to buildStreamSettings(p, forceTls = false),
        "tag" to "proxy"
    )

    private fun buildTrojan(p: VpnProfile): Map<String, Any> = mapOf(
        "protocol" to "trojan",
        "settings" to mapOf(
            "servers" to listOf(
                mapOf("address" to p.host.trim(), "port" to p.port, "password" to p.v2rayUuid)
            )
        ),
        "streamSettings" to buildStreamSettings(p, forceTls = false),
        "tag" to "proxy"
    )

    /**
     * Shadowsocks gets no streamSettings; a blank method defaults to aes-256-gcm.
     */
    private fun buildShadowsocks(p: VpnProfile): Map<String, Any> = mapOf(
        "protocol" to "shadowsocks",
        "settings" to mapOf(
            "servers" to listOf(
                mapOf(
                    "address"  to p.host.trim(), "port" to p.port,
                    "method"   to p.ssMethod.ifBlank { "aes-256-gcm" },
                    "password" to p.ssPassword
                )
            )
        ),
        "tag" to "proxy"
    )

    /**
     * Paramètres de transport "stream" (réseau, path, host, TLS).
     *
     * Le host utilisé (SNI, header HTTP / WebSocket) est le SNI du profil ; s'il est
     * vide, on retombe sur l'adresse du serveur.
     */
    private fun buildStreamSettings(p: VpnProfile, forceTls: Boolean): Map<String, Any> {
        // A blank network defaults to plain TCP with no transport-specific settings.
        val network = p.v2rayNetwork.ifBlank { "tcp" }
        val stream = mutableMapOf<String, Any>("network" to network)
        // Résolution du nom du serveur en IPv4 uniquement.
        stream["sockopt"] = mapOf("domainStrategy" to "UseIPv4")
        // SNI / host réel (nom de domaine) ; fallback sur l'adresse.
        val realHost = p.v2raySni.ifBlank { p.host }.trim()
        // TLS always pins verification on (allowInsecure false), so realHost must match the server
        // certificate, which is why the SNI survives address resolution.
        if (p.v2rayTls || forceTls) {
            stream["security"] = "tls"
            stream["tlsSettings"] = mapOf(
                "serverName"    to realHost,
                "allowInsecure" to false,
                "fingerprint"   to "chrome"
            )
        }
        // Only ws, h2/http and grpc add settings; gRPC uses the trimmed path as serviceName with
        // no "/" default, so a blank path gives an empty serviceName.
        when (network) {
            "ws" -> stream["wsSettings"] = mapOf(
                "path"    to p.v2rayPath.ifBlank { "/" },
                "headers" to mapOf("Host" to realHost)
            )
            "h2", "http" -> {
                // Both "h2" and "http" spellings are emitted as "h2" alongside httpSettings.
                stream["network"] = "h2"
                stream["httpSettings"] = mapOf(
                    "path" to p.v2rayPath.ifBlank { "/" },
                    "host" to listOf(realHost)
                )
            }
            "grpc" -> stream["grpcSettings"] = mapOf(
                "serviceName" to p.v2rayPath.trim(),
                "authority"   to realHost,
                "multiMode"   to false
            )
            // autres réseaux : rien de plus à ajouter
        }
        return stream
    }
}
