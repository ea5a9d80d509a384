package com.renletor.vpn.engine

import com.jcraft.jsch.SocketFactory
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/**
 * Fabrique de sockets JSch pour SSH+SSL : TCP vers le serveur, TLS avec le SNI donné, puis,
 * en mode Payload, envoi du payload ([crlf], [host] et [port] remplacés) avant la session SSH.
 * Le serveur est authentifié par SSH lui-même ; le certificat TLS n'est pas vérifié.
 */
class TlsSocketFactory(private val sni: String, private val payload: String) : SocketFactory {

    private val trustAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    override fun createSocket(host: String, port: Int): Socket {
        val raw = Socket()
        raw.connect(InetSocketAddress(host, port), 15000)
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
        val ssl = ctx.socketFactory.createSocket(raw, sni, port, true) as SSLSocket
        ssl.sslParameters = ssl.sslParameters.apply { serverNames = listOf(SNIHostName(sni)) }
        ssl.startHandshake()
        if (payload.isNotEmpty()) {
            val text = payload.replace("[crlf]", "\r\n").replace("[cr]", "\r").replace("[lf]", "\n")
                .replace("[host]", sni).replace("[port]", port.toString())
            ssl.outputStream.write(text.toByteArray(Charsets.ISO_8859_1))
            ssl.outputStream.flush()
        }
        return ssl
    }

    override fun getInputStream(socket: Socket): InputStream = socket.getInputStream()

    override fun getOutputStream(socket: Socket): OutputStream = socket.getOutputStream()
}
