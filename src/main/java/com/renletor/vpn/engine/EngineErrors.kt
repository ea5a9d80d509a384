/*
 * Maps raw engine output to French user messages using two independent substring tables.
 * `diagnoseTraffic` returns null when no pattern matches. `friendly` always returns a message, and
 * first logs the raw detail. Both lowercase the text and test their branches in order, so the
 * first match decides the message.
 */
package com.renletor.vpn.engine

import com.renletor.vpn.utils.AppLogger

/**
 * Fonctions de diagnostic des erreurs engine.
 * Zéro jargon brut : on intercepte les messages techniques et on les traduit.
 */
object EngineErrors {
    /** Diagnose une défaillance de connexion à partir de la sortie brute ; null si rien de reconnu. */
    fun diagnoseTraffic(output: String): String? {
        // Every pattern below is lowercase, so lowercasing here makes the matching
        // case-insensitive.
        val l = output.lowercase()
        // Branch order decides the result: "tls: handshake timeout" hits the timeout branch before
        // the TLS one. `&&` binds tighter than `||`, so "no such host" matches on its own.
        return when {
            "x509" in l || "failed to verify certificate" in l ||
                ("certificate" in l && "invalid" in l) ->
                "Certificat TLS refusé : le champ SNI ne correspond pas au certificat du serveur."

            "no such host" in l || "lookup " in l && "failed" in l ->
                "Nom du serveur introuvable. Vérifie l'adresse du serveur."

            "connection refused" in l ->
                "Le port du serveur est fermé ou le service est arrêté côté serveur."

            "invalid user" in l || "invalid request user id" in l ||
                "invalid request" in l ->
                "Le serveur refuse ce compte (identifiant incorrect ou désactivé)."

            "i/o timeout" in l || "context deadline exceeded" in l ||
                "timeout" in l ->
                "Le serveur ne répond pas : port bloqué par ton réseau, ou serveur hors ligne."

            ("unavailable" in l && "grpc" in l) || "unimplemented" in l ->
                "Le nom de service gRPC (serviceName) ne correspond pas à celui du serveur."

            "tls: " in l && ("handshake" in l || "protocol version" in l || "alert" in l) ->
                "Échec de la négociation TLS : active ou désactive TLS selon le serveur, et vérifie le SNI."

            "connection reset" in l || "unexpected eof" in l || "eof" in l ||
                "broken pipe" in l ->
                "Le serveur coupe la connexion : l'identifiant (UUID / mot de passe), le réseau (tcp / ws / grpc), le TLS ou le chemin ne correspondent pas à sa configuration."

            else -> null
        }
    }

    /**
     * Traduit une erreur technique brute en message lisible pour le grand public.
     * Le détail brut reste visible dans les logs (AppLogger) pour débogage.
     */
    fun friendly(engine: String, rawDetail: String): String {
        // The raw text goes only to the log, never into the returned message; a blank detail is
        // not logged.
        if (rawDetail.isNotBlank()) AppLogger.d("[$engine] détail : $rawDetail")
        val l = rawDetail.lowercase()
        // Specific checks run before the catch-all "invalid" branch. For example, "failed to load
        // config: invalid uuid" yields the identifier message, not the config message.
        return when {
            "without tls" in l && "prohibited" in l ->
                "Ce serveur est configuré sans TLS : le moteur actuel refuse VLESS/Trojan sans chiffrement vers un serveur public. Active TLS sur le serveur."
            "invalid uuid" in l || "invalid user id" in l ->
                "Ce serveur est mal configuré (identifiant invalide). Contacte le support."
            "address already in use" in l || "bind:" in l ->
                "Un port local est déjà utilisé. Ferme l'application complètement puis réessaie."
            "exec format" in l || "permission denied" in l || "no such file" in l ||
                "not found" in l ->
                "Le moteur de connexion n'est pas compatible avec ce téléphone."
            "failed to load config" in l || "failed to build" in l ||
                "unknown" in l || "invalid" in l ->
                "La configuration de ce serveur est invalide. Choisis un autre serveur ou contacte le support."
            // A blank detail contains none of the substrings above, so it always falls through to
            // here.
            rawDetail.isBlank() ->
                "Le moteur de connexion n'a pas démarré. Réessaie ou choisis un autre serveur."
            else ->
                "Le moteur de connexion n'a pas pu démarrer. Réessaie ou choisis un autre serveur."
        }
    }
}
