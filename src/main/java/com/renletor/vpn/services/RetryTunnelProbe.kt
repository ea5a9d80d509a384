package com.renletor.vpn.services

import com.renletor.vpn.engine.SocksProbe

/**
 * Checks the tunnel through local SOCKS port 10808, like runTunnelProbe.
 */
internal fun retryTunnelProbe(): Int = SocksProbe.check(10808)
