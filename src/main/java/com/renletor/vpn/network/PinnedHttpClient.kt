package com.renletor.vpn.network

import com.renletor.vpn.engine.XrayEngine
import com.renletor.vpn.utils.PrefsManager
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Client HTTP du panel. Le jeton de session part dans l'en-tête Authorization ;
 * via le tunnel, les requêtes passent par le SOCKS local 127.0.0.1:10808.
 */
object PinnedHttpClient {
    // Built once each and shared, so calls reuse one connection pool; the token is read per request.
    private val direct by lazy { create(false) }
    private val tunnel by lazy { create(true) }

    fun build(viaTunnel: Boolean = false): OkHttpClient = if (viaTunnel) tunnel else direct

    private fun create(viaTunnel: Boolean): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .apply { if (viaTunnel) proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XrayEngine.SOCKS_PORT))) }
        .addInterceptor { chain ->
            val token = PrefsManager.getAuthToken()
            val req = chain.request()
            chain.proceed(if (token.isNullOrEmpty()) req else req.newBuilder().header("Authorization", "Bearer $token").build())
        }
        .build()
}
