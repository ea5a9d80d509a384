package com.renletor.vpn.services

import com.renletor.vpn.engine.SocksProbe
import com.renletor.vpn.engine.XrayEngine

/**
 * Checks the tunnel through the local SOCKS port, like runTunnelProbe.
 */
internal fun retryTunnelProbe(): Int = SocksProbe.check(XrayEngine.SOCKS_PORT)
