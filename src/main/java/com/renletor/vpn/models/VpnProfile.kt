package com.renletor.vpn.models

/** Un serveur VPN (profil du panel), avec les champs lus par chaque moteur. */
data class VpnProfile(
    val id: Int = 0,
    val name: String = "",
    val protocol: String = "",
    val host: String = "",
    val port: Int = 0,
    val isPremium: Boolean = false,
    val v2rayUuid: String = "",
    val v2rayAlterId: Int = 0,
    val v2rayNetwork: String = "",
    val v2rayPath: String = "",
    val v2raySni: String = "",
    val v2rayTls: Boolean = false,
    val ssMethod: String = "",
    val ssPassword: String = "",
    val sshUser: String = "",
    val sshPass: String = "",
    val sshPrivateKey: String = "",
    val sshProxyHost: String = "",
    val sshProxyPort: Int = 0,
    val payload: String = "",
    val slowdnsNs: String = "",
    val slowdnsKey: String = "",
    val udpAuth: String = "",
    val udpObfs: String = "",
    val wgPrivateKey: String = "",
    val wgPublicKey: String = "",
    val wgPresharedKey: String = "",
    val wgClientAddress: String = ""
)
