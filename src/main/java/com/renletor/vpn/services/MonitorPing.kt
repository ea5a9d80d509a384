package com.renletor.vpn.services

import com.renletor.vpn.engine.SocksProbe

/**
 * Uses the same port 10808 as the other probes, but also passes 6000.
 */
internal fun monitorPing(): Int = SocksProbe.check(10808, 6000)
