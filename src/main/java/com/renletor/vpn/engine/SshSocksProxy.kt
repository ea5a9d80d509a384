package com.renletor.vpn.engine

import com.jcraft.jsch.Channel
import com.jcraft.jsch.Session
import com.renletor.vpn.utils.AppLogger
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors

/**
 * Proxy SOCKS5 local qui forwarde via un channel direct-tcpip SSH (JSch).
 *
 * Écoute en local sur listenPort, gère le handshake SOCKS5, et pour chaque
 * CONNECT ouvre un direct-tcpip SSH vers la destination, puis pompe les octets
 * dans les deux sens.
 */
class SshSocksProxy(
    private val session: Session,
    private val listenPort: Int
) {
    @Volatile private var running = false
    private var server: ServerSocket? = null
    private val pool = Executors.newCachedThreadPool()

    fun isAlive(): Boolean = running && session.isConnected

    fun start() {
        val ss = ServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(InetAddress.getByName(""), listenPort), 128)
        server = ss
        running = true
        pool.execute {
            while (running) {
                try {
                    val client = ss.accept()
                    pool.execute { handle(client) }
                } catch (e: Exception) {
                    // socket fermée à l'arrêt, ou erreur transitoire
                }
            }
        }
        AppLogger.ssh("[SSH] proxy SOCKS local ouvert sur 127.0.0.1:$listenPort")
    }

    fun stop() {
        running = false
        try { server?.close() } catch (_: Exception) {}
        server = null
        try { session.disconnect() } catch (_: Exception) {}
        pool.shutdownNow()
    }

    private fun handle(client: Socket) {
        var channel: Channel? = null
        try {
            client.tcpNoDelay = true
            client.soTimeout = 15000
            val cin = DataInputStream(client.getInputStream().buffered())
            val cout = client.getOutputStream()

            // --- Handshake SOCKS5 ---
            // Greeting : VER=5, NMETHODS, METHODS...
            val ver = cin.readUnsignedByte()
            if (ver != 5) return
            val nMethods = cin.readUnsignedByte()
            cin.readFully(ByteArray(nMethods))               // méthodes annoncées (ignorées)
            cout.write(byteArrayOf(5, 0))                    // réponse au greeting
            cout.flush()

            // Request : VER=5, CMD, RSV, ATYP, DST.ADDR, DST.PORT
            val v = cin.readUnsignedByte()
            if (v != 5) return
            val cmd = cin.readUnsignedByte()
            cin.readUnsignedByte()                           // réservé
            val atyp = cin.readUnsignedByte()
            val host: String = when (atyp) {
                0x01 -> { // IPv4
                    val b = ByteArray(4); cin.readFully(b)
                    InetAddress.getByAddress(b).hostAddress ?: return
                }
                0x03 -> { // domaine
                    val len = cin.readUnsignedByte()
                    val b = ByteArray(len); cin.readFully(b)
                    String(b, Charsets.US_ASCII)
                }
                0x04 -> { // IPv6
                    val b = ByteArray(16); cin.readFully(b)
                    InetAddress.getByAddress(b).hostAddress ?: return
                }
                else -> { reply(cout, 0x08); return }
            }
            val port = cin.readUnsignedShort()

            if (cmd != 0x01) { reply(cout, 0x07); return }   // CMD != CONNECT

            // --- Ouvre le channel SSH direct-tcpip ---
            val ch = session.getStreamForwarder(host, port)
            val fromRemote = ch.inputStream
            val toRemote = ch.outputStream
            try {
                ch.connect(10000)
            } catch (e: Exception) {
                reply(cout, 0x05) // connection refused
                return
            }
            channel = ch
            reply(cout, 0x00) // succès

            // --- Pompe les octets dans les deux sens ---
            client.soTimeout = 0
            pool.execute { copy(fromRemote, cout); try { client.close() } catch (_: Exception) {} }
            copy(cin, toRemote)             // bloque jusqu'à fin du client
        } catch (e: Exception) {
            // connexion fermée ou erreur : on laisse finir
        } finally {
            try { channel?.disconnect() } catch (_: Exception) {}
            try { client.close() } catch (_: Exception) {}
        }
    }

    /** Écrit la réponse SOCKS au client puis vide le flux. */
    private fun reply(out: OutputStream, code: Int) {
        out.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        out.flush()
    }

    /** Copie source→sink jusqu'à EOF ou erreur d'E/S. */
    private fun copy(inp: InputStream, out: OutputStream) {
        val buf = ByteArray(16384)
        try {
            while (true) {
                val n = inp.read(buf)
                if (n < 0) return
                out.write(buf, 0, n)
                out.flush()
            }
        } catch (_: IOException) {
        }
    }
}
