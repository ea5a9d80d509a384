package com.renletor.vpn.services

import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.vpn.V2RayConfigBuilder

/** Résolution de l'hôte du profil. */
internal fun resolveTunnelHost(xp: VpnProfile): String = V2RayConfigBuilder.resolveHost(xp.host) ?: xp.host
