/*
 * Hashes a device identity, encrypts and decrypts strings with AES-GCM, and checks token length.
 * getHWID joins ANDROID_ID with build fields and passes them through sha256, so one device yields
 * one stable hex string. encryptAES puts a random 12-byte IV in front of the ciphertext and
 * Base64-encodes both. decryptAES splits that layout apart, so both methods must agree on IV
 * length, tag size and key derivation.
 */
package com.renletor.vpn.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SecurityUtils {

    /** HWID : SHA-256 de l'ANDROID_ID et des infos de l'appareil */
    fun getHWID(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"

        val rawId = buildString {
            append(androidId)
            append(Build.BOARD)
            append(Build.BRAND)
            append(Build.DEVICE)
            append(Build.HARDWARE)
            append(Build.MANUFACTURER)
            append(Build.MODEL)
            append(Build.PRODUCT)
        }

        return sha256(rawId)
    }

    /** SHA-256 hash 🔐 */
    fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** AES-GCM encrypt 🔐 (renvoie les données en clair en cas d'échec) */
    fun encryptAES(data: String, key: String): String {
        try {
            // Key bytes are cut or zero-padded to exactly 32, so any key string yields a 256-bit
            // AES key.
            val secretKey = SecretKeySpec(key.toByteArray().copyOf(32), "AES")
            val iv = ByteArray(12).apply { SecureRandom().nextBytes(this) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
            }
            val encrypted = cipher.doFinal(data.toByteArray())
            // Output is the 12-byte IV followed by the ciphertext and its 16-byte GCM tag.
            return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
        } catch (e: Exception) {
            return data
        }
    }

    /** AES-GCM decrypt 🔐 (renvoie "" en cas d'échec) */
    fun decryptAES(encryptedData: String, key: String): String {
        try {
            val secretKey = SecretKeySpec(key.toByteArray().copyOf(32), "AES")
            val fullData = Base64.decode(encryptedData, Base64.NO_WRAP)
            // Fewer than 12 decoded bytes make copyOfRange throw. Altered data or a different key
            // fails the tag check in doFinal. Both cases land in the catch.
            val iv = fullData.copyOfRange(0, 12)
            val encrypted = fullData.copyOfRange(12, fullData.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
            }
            return String(cipher.doFinal(encrypted))
        } catch (e: Exception) {
            return ""
        }
    }

    /** Jeton considéré valide s'il est non vide et fait plus de 20 caractères */
    fun isTokenValid(token: String?): Boolean {
        if (token.isNullOrEmpty()) return false
        return token.length > 20
    }
}
