package com.renletor.vpn.services

import com.renletor.vpn.engine.SocksProbe
import com.renletor.vpn.engine.XrayEngine

/** Sonde du tunnel via le SOCKS local. */
internal fun runTunnelProbe(): Int = SocksProbe.check(XrayEngine.SOCKS_PORT)
