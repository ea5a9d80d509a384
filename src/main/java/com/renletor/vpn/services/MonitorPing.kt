package com.renletor.vpn.services

import com.renletor.vpn.engine.SocksProbe
import com.renletor.vpn.engine.XrayEngine

/**
 * Uses the same SOCKS port as the other probes, with a 6000 ms timeout.
 */
internal fun monitorPing(): Int = SocksProbe.check(XrayEngine.SOCKS_PORT, 6000)
