package com.renletor.vpn.models

/** Protocoles connus ; [VpnProfile.protocol] porte l'un de ces noms. */
enum class VpnProtocol {
    V2RAY_VMESS, V2RAY_VLESS, V2RAY_TROJAN, SHADOWSOCKS,
    HYSTERIA, SLOWDNS, SSH, SSH_PROXY, SSH_SSL, SSH_SSL_PAYLOAD, WIREGUARD
}
