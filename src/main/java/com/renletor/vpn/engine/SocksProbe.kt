/*
 * Checks that a local SOCKS5 proxy really forwards traffic. connectTest does the no-auth greeting
 * and a CONNECT, skips the bound address in the reply, sends an HTTP HEAD and waits for one
 * response byte. check times every attempt it makes, so a failed first target adds to the reported
 * latency.
 */
package com.renletor.vpn.engine

import java.io.EOFException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Vérifie qu'un proxy SOCKS5 local ne se contente pas d'écouter (le CONNECT passe)
 * mais forwarde réellement du trafic. Retourne la latence aller-retour en ms, ou -1.
 */
object SocksProbe {
    fun check(port: Int, timeoutMs: Int = 8000): Int {
        val t0 = System.currentTimeMillis()
        // Réglage renletor.probe_host (hôte:port) : cible de la sonde à la place des deux par défaut.
        val target = System.getProperty("renletor.probe_host")
        // A probe_host value is split at the last colon, so "example.org:8080" gives port 8080; a
        // value with no port throws out of check. The second default target runs only if the first
        // fails.
        val ok = if (target != null) connectTest(port, timeoutMs, null, target.substringBeforeLast(':'), target.substringAfterLast(':').toInt())
            else connectTest(port, timeoutMs, byteArrayOf(1, 1, 1, 1), null, 80) ||
                connectTest(port, timeoutMs, null, "connectivitycheck.gstatic.com", 80)
        return if (ok) (System.currentTimeMillis() - t0).toInt() else -1
    }

    private fun connectTest(port: Int, timeoutMs: Int, ip: ByteArray?, domain: String?, destPort: Int): Boolean {
        var s: Socket? = null
        return try {
            s = Socket(); s.soTimeout = timeoutMs
            s.connect(InetSocketAddress("", port), 3000)
            val out = s.getOutputStream(); val inp = s.getInputStream()
            out.write(byteArrayOf(5, 1, 0)); out.flush()
            val g = ByteArray(2); readFully(inp, g)
            if (g[0].toInt() != 0x05 || g[1].toInt() != 0x00) return false
            val req = ArrayList<Byte>()
            req += 0x05; req += 0x01; req += 0x00
            if (ip != null) { req += 0x01; ip.forEach { req += it } }
            else { val d = domain!!.toByteArray(Charsets.US_ASCII); req += 0x03; req += d.size.toByte(); d.forEach { req += it } }
            // The port is written big-endian, so 443 becomes 0x01, 0xBB.
            req += (destPort shr 8).toByte(); req += (destPort and 0xff).toByte()
            out.write(req.toByteArray()); out.flush()
            val h = ByteArray(4); readFully(inp, h)
            if (h[1].toInt() != 0x00) return false
            // The bytes left are the bound address plus a 2-byte port: 6 for IPv4, 18 for IPv6, or
            // the length byte's value plus 2 for a domain.
            val toSkip = when (h[3].toInt()) {
                0x01 -> 6
                0x03 -> (inp.read() + 2)
                0x04 -> 18
                else -> return false
            }
            readFully(inp, ByteArray(toSkip))
            // Requête HTTP réelle à travers le tunnel
            val h2 = domain ?: "1.1.1.1"
            out.write("HEAD / HTTP/1.1\r\nHost: $h2\r\nConnection: close\r\n\r\n".toByteArray()); out.flush()
            // One byte back through the tunnel means success. End of stream gives false, and a
            // read timeout throws, which also gives false.
            inp.read() >= 0
        } catch (e: Exception) { false }
        finally { try { s?.close() } catch (_: Exception) {} }
    }

    /**
     * The loop is needed because read may return fewer bytes than asked for; an early end of
     * stream throws EOFException.
     */
    private fun readFully(inp: InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = inp.read(buf, off, buf.size - off)
            if (n < 0) throw EOFException()
            off += n
        }
    }
}
