package com.renletor.vpn.utils

/**
 * Parsing/matching pur des listes d'IP.
 * Sans dépendance Android — testable en unitaire.
 *
 * Formats supportés par cible après trim :
 *  - IPv4 exact : 1.1.1.1
 *  - motif joker : 192.168.*.* ou 192.168.1.*
 *  - CIDR : 10.0.0.0/8
 *  - préfixe (sans *) : 192.168.1  → match si ip == préfixe ou, tant que le
 *    préfixe a moins de trois points, si ip commence par "préfixe." à la
 *    frontière d'octet.
 */
object IpMatcher {

    fun parseTargets(raw: String): List<String> =
        raw.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    fun matches(ip: String, targets: List<String>): Boolean =
        targets.any { matchOne(ip.trim(), it) }

    private fun matchOne(ip: String, t: String): Boolean {
        if ('/' in t) return cidr(ip, t)
        if ('*' in t)
            return Regex("^" + t.split('*').joinToString(".*") { Regex.escape(it) } + "$").matches(ip)
        if (t.endsWith('.')) return ip.startsWith(t)   // préfixe terminé par '.'
        return ip == t || (t.count { it == '.' } < 3 && ip.startsWith("$t."))
    }

    private fun toInt(ip: String): Long? {
        val p = ip.split('.')
        if (p.size != 4) return null
        var r = 0L
        for (x in p) {
            val n = x.toIntOrNull() ?: return null
            if (n !in 0..255) return null
            r = (r shl 8) or n.toLong()
        }
        return r
    }

    private fun cidr(ip: String, c: String): Boolean {
        val (base, bitsS) = c.split('/').let { it[0] to (it.getOrNull(1) ?: return false) }
        val bits = bitsS.toIntOrNull() ?: return false
        if (bits !in 0..32) return false
        val a = toInt(ip) ?: return false
        val b = toInt(base) ?: return false
        val mask = if (bits == 0) 0L else (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
        return (a and mask) == (b and mask)
    }

    /** True si la cible n'est pas vide et ne contient que des chiffres, '.', '*' ou '/'. */
    fun isValidTarget(t: String): Boolean {
        if (t.isBlank()) return false
        return t.all { it.isDigit() || it == '.' || it == '*' || it == '/' }
    }
}
