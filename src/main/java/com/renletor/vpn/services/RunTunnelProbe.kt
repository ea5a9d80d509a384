package com.renletor.vpn.services

import com.renletor.vpn.engine.SocksProbe

/** Sonde du tunnel via le SOCKS local. */
internal fun runTunnelProbe(): Int = SocksProbe.check(10808)
