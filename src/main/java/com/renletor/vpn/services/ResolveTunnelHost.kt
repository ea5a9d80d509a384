package com.renletor.vpn.services

import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.vpn.V2RayConfigBuilder

/** Résolution de l'hôte du profil. */
internal fun resolveTunnelHost(profile: VpnProfile): String = V2RayConfigBuilder.resolveHost(profile.host) ?: profile.host
