package com.renletor.vpn.services

import com.renletor.vpn.engine.SocksProbe

/** Ping du tunnel via le SOCKS local. */
internal fun runTunnelPing(): Int = SocksProbe.check(10808)
