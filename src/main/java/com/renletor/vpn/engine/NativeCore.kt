package com.renletor.vpn.engine

import android.content.Context
import android.os.Build
import com.renletor.vpn.BuildConfig
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Localisation et préparation des exécutables natifs (Xray, DNSTT, Hysteria, tun2socks)
 * livrés dans le dossier lib/<abi>/ de l'APK sous la forme libXXX.so. Android les extrait
 * dans nativeLibraryDir, ce qui permet à ProcessBuilder de les lancer.
 *
 * Plusieurs noms de fichiers sont acceptés par moteur (ex. libbarka_xray.so), et à défaut
 * un fichier au nom correspondant est recherché automatiquement.
 */
object NativeCore {

    /**
     * Splits a comma-separated list and drops blank entries, so a trailing or doubled comma adds
     * no empty file name.
     */
    private fun names(csv: String): List<String> =
        csv.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Order matters: find() returns the first listed name that exists, so libxray.so wins over
     * libbarka_xray.so when both are present.
     */
    private val XRAY_NAMES = names(BuildConfig.NATIVE_XRAY_NAMES)
    private val DNSTT_NAMES = names(BuildConfig.NATIVE_DNSTT_NAMES)
    private val HYSTERIA_NAMES = names(BuildConfig.NATIVE_HYSTERIA_NAMES)

    private fun dir(context: Context): File = File(context.applicationInfo.nativeLibraryDir)

    /** Xray (ou v2ray), en excluant tun2socks et dnstt. */
    fun xray(context: Context): File? = find(context, XRAY_NAMES) {
        (it.contains("xray") || it.contains("v2ray")) && !it.contains("tun2socks") && !it.contains("dnstt")
    }

    /** DNSTT (SlowDns). */
    fun dnstt(context: Context): File? = find(context, DNSTT_NAMES) {
        it.contains("dnstt") || it.contains("slowdns")
    }

    /** Hysteria. */
    fun hysteria(context: Context): File? = find(context, HYSTERIA_NAMES) {
        it.contains("hysteria")
    }

    /** tun2socks (optionnel). */
    fun tun2socksPresent(context: Context): Boolean = File(dir(context), "libtun2socks.so").isFile

    /** wireguard-go (optionnel). */
    fun wireGuardPresent(context: Context): Boolean = File(dir(context), "libwg-go.so").isFile

    /**
     * Exact names are tried before auto-detection. Returns null when nothing matches or when the
     * directory cannot be listed.
     */
    private fun find(context: Context, names: List<String>, matches: (String) -> Boolean): File? {
        val d = dir(context)
        // 1) Nom exact dans la liste connue.
        for (name in names) {
            val f = File(d, name)
            if (f.isFile) return prepare(f)
        }
        // 2) Auto-détection : le plus gros fichier dont le nom correspond au moteur.
        //    Permet de repérer un binaire au nom inconnu sans recompiler.
        val auto = d.listFiles()
            ?.filter { it.isFile && matches(it.name.lowercase()) }
            ?.maxByOrNull { it.length() }
        return auto?.let { prepare(it) }
    }

    private fun prepare(f: File): File {
        // ownerOnly = false marks the file executable for everyone, not just the owner. The result
        // of setExecutable is not checked, so the file is returned even if the change did not
        // apply.
        if (!f.canExecute()) f.setExecutable(true, false)
        return f
    }

    /**
     * Construit la ligne de commande à partir d'un gabarit. {KEY} est remplacé par la
     * valeur fournie.
     */
    fun command(bin: File, template: String, values: Map<String, String>): List<String> {
        // The template is split on whitespace before substitution, so a value that contains spaces
        // stays a single argument. For example, "run -config {CONFIG}" with CONFIG=/a/b.json gives
        // [bin, "run", "-config", "/a/b.json"]. A blank template yields only the binary path.
        val args = template.trim().split(Regex("\\s+"))
        val cmd = ArrayList<String>()
        cmd.add(bin.absolutePath)
        for (a in args) {
            if (a.isEmpty()) continue
            var resolved = a
            // Keys are replaced in map iteration order. A value that itself contains "{OTHER}" can
            // therefore be replaced again by a later key.
            for ((k, v) in values) {
                resolved = resolved.replace("{$k}", v)
            }
            cmd.add(resolved)
        }
        return cmd
    }

    /** Message d'erreur standard si le binaire manque. */
    fun missing(engine: String): String =
        "Moteur $engine absent de l'APK. Ajoute les bibliothèques natives (voir GUIDE_NATIVE_LIBS.md) puis recompile."

    // -------------------- Diagnostic --------------------

    private fun sizeLabel(f: File): String = "%.1f Mo".format(f.length() / 1_048_576f)

    /**
     * Lance un binaire pour lire la première ligne de sortie (version). Utilisé pour
     * confirmer non seulement la présence du fichier, mais qu'il s'exécute bien — ce qui
     * révèle une mauvaise architecture ABI (arm64 vs armeabi-v7a).
     */
    private fun probe(bin: File, vararg args: String): String? {
        return try {
            val p = ProcessBuilder(listOf(bin.absolutePath) + args)
                .redirectErrorStream(true)
                .start()
            // readLine blocks, so it runs on another thread to allow the 3-second limit. A
            // timeout, a launch failure or empty output all return null.
            val ex = Executors.newSingleThreadExecutor()
            try {
                ex.submit(Callable {
                    p.inputStream.bufferedReader().readLine()
                }).get(3, TimeUnit.SECONDS)
            } finally {
                // Destroying the process closes its output, which lets a reader still blocked in
                // readLine finish.
                p.destroy()
                ex.shutdownNow()
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Rapport lisible de l'état des moteurs + ABIs. */
    fun describe(context: Context): String {
        val sb = StringBuilder()
        sb.appendLine("Téléphone : " + Build.SUPPORTED_ABIS.joinToString(", "))

        val x = xray(context)
        // On lance le binaire pour vérifier qu'il s'exécute avec succès.
        sb.appendLine(if (x != null) {
            val v = probe(x, "version")
            "Xray : ✓ ${x.name} (${sizeLabel(x)})" + (if (v != null) "\n   " + v else "")
        } else "Xray : ✗ introuvable")

        val d = dnstt(context)
        sb.appendLine(if (d != null) "DNSTT : ✓ ${d.name} (${sizeLabel(d)})" else "DNSTT : ✗ introuvable")

        // tun2socks and wireguard-go are checked only by their exact file name, without
        // auto-detection.
        val t = File(dir(context), "libtun2socks.so")
        sb.appendLine(if (t.isFile) "tun2socks : ✓ ${t.name} (${sizeLabel(t)})" else "tun2socks : ✗ introuvable")

        val h = hysteria(context)
        sb.appendLine(if (h != null) {
            val v = probe(h, "version")
            "Hysteria : ✓ ${h.name} (${sizeLabel(h)})" + (if (v != null) "\n   " + v else "")
        } else "Hysteria : ✗ introuvable")

        val wg = File(dir(context), "libwg-go.so")
        // La version de WireGuard vient de son moteur, pas d'un lancement via ProcessBuilder.
        sb.appendLine(if (wg.isFile) {
            val v = WireGuardEngine.version()
            "WireGuard : ✓ ${wg.name} (${sizeLabel(wg)})" + (if (v != null) "\n   " + v else "")
        } else "WireGuard : ✗ introuvable")

        // Liste des fichiers présents pour repérer un nom différent.
        val all = dir(context).listFiles()?.filter { it.isFile }?.map { it.name }?.sorted().orEmpty()
        sb.appendLine("\nFichiers natifs de l'APK : " + if (all.isEmpty()) "aucun" else all.joinToString(", "))

        sb.appendLine("Arguments Xray : " + BuildConfig.XRAY_ARGS)
        sb.appendLine("Arguments DNSTT : " + BuildConfig.DNSTT_ARGS)
        sb.append("Arguments Hysteria : " + BuildConfig.HYSTERIA_ARGS)
        return sb.toString()
    }
}
