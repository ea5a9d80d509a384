package com.renletor.vpn.services

import com.renletor.vpn.engine.SocksProbe
import com.renletor.vpn.engine.XrayEngine

/** Ping du tunnel via le SOCKS local. */
internal fun runTunnelPing(): Int = SocksProbe.check(XrayEngine.SOCKS_PORT)
