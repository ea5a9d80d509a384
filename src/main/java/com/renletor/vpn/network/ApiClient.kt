/*
 * Wraps the panel's HTTP JSON API in suspend functions that run blocking OkHttp calls on the IO
 * dispatcher. Each request targets baseUrl(), and POST bodies are Gson-serialised maps. exec turns
 * the ApiResponse<T> envelope into a Reply holding ok, HTTP code, message and data. Some callers
 * get that Reply as is, while others fold it into a Result with a fallback error text. Heartbeat
 * calls skip exec, keep only the status code and message, and report a 401 that mentions deletion
 * as 410.
 */
package com.renletor.vpn.network

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.renletor.vpn.models.ApiResponse
import com.renletor.vpn.models.AppConfig
import com.renletor.vpn.models.AppUpdate
import com.renletor.vpn.models.AuthData
import com.renletor.vpn.models.LoginResponse
import com.renletor.vpn.models.PaymentCreateData
import com.renletor.vpn.models.PaymentStatusData
import com.renletor.vpn.models.UserInfo
import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.utils.DeviceInfo
import com.renletor.vpn.utils.ObfuscatedConfig
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ApiClient {

    // Client pour l'API panel : cert épinglé.
    private fun getClient(): OkHttpClient = PinnedHttpClient.build()
    /**
     * Each read calls getClient(), so every access goes back through PinnedHttpClient.build().
     */
    internal val client: OkHttpClient get() = getClient()
    @Volatile var viaTunnel = false

    internal val gson = Gson()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Maps the exception type to a user-facing text. Any other exception falls to the generic
     * message.
     */
    internal fun networkMessage(e: Exception): String = when (e) {
        is UnknownHostException -> "Impossible de joindre le serveur. Vérifie ta connexion Internet."
        is SocketTimeoutException -> "Le serveur met trop de temps à répondre. Réessaie."
        is SSLException -> "Connexion sécurisée impossible. Vérifie l'heure et la date de ton téléphone."
        else -> "Connexion impossible. Vérifie ton réseau puis réessaie."
    }

    internal fun baseUrl(): String = ObfuscatedConfig.PANEL_URL

    /**
     * Form-encodes query values, so "Pixel 7" becomes "Pixel+7" and '&' or '=' inside a value
     * cannot split the query.
     */
    internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    internal fun post(path: String, payload: Map<String, Any?>): Request {
        val json = gson.toJson(payload)
        return Request.Builder().url(baseUrl() + path)
            .post(json.toRequestBody(JSON)).build()
    }

    /**
     * Never throws. A transport failure gives httpCode -1, while an unparseable body keeps the
     * real HTTP code with null message and data.
     */
    private inline fun <reified T> exec(req: Request): Reply<T> {
        return try {
            getClient().newCall(req).execute().use { res ->
                val body = res.body?.string() ?: ""
                // Because exec is inline with reified T, each call site builds its own TypeToken
                // subclass. Gson therefore sees the concrete type, such as
                // ApiResponse<List<VpnProfile>>, instead of an erased one.
                val type = object : TypeToken<ApiResponse<T>>() {}.type
                // An empty or non-JSON body such as an HTML error page yields null here. ok is
                // then false, but httpCode is still filled in.
                val parsed: ApiResponse<T>? = try { gson.fromJson(body, type) } catch (_: Exception) { null }
                // ok needs both a 2xx status and success == true. A 200 with success false still
                // counts as a failure.
                Reply(
                    ok = res.isSuccessful && parsed?.success == true,
                    httpCode = res.code,
                    message = parsed?.message,
                    data = parsed?.data
                )
            }
        } catch (e: Exception) {
            Reply(false, -1, networkMessage(e), null)
        }
    }

    suspend fun login(username: String, password: String, hwid: String): Result<LoginResponse> =
        withContext(Dispatchers.IO) {
            val r = exec<LoginResponse>(post("/api/client/login", mapOf(
                "username" to username, "password" to password,
                "hwid" to hwid,
                "deviceModel" to DeviceInfo.model(), "osVersion" to DeviceInfo.os(),
                "appVersion" to DeviceInfo.appVersion()
            )))
            // Data must be non-null too, and "Identifiants incorrects" is used only when the
            // server sends no message.
            if (r.ok && r.data != null) Result.success(r.data)
            else Result.failure(Exception(r.message ?: "Identifiants incorrects"))
        }

    /**
     * Sends no request and always succeeds.
     */
    suspend fun logout(): Result<Boolean> = withContext(Dispatchers.IO) {
        Result.success(true)
    }

    /** true si le serveur répond 401 en signalant que ce compte a été supprimé. */
    fun isAccountDeleted(r: Reply<*>): Boolean =
        r.httpCode == 401 && (r.message?.contains("supprimé", ignoreCase = true) == true)

    /**
     * Returns the raw Reply so callers can check httpCode, for example with isAccountDeleted.
     */
    suspend fun getUserInfoReply(): Reply<UserInfo> = withContext(Dispatchers.IO) {
        exec(Request.Builder().url(baseUrl() + "/api/client/profile").get().build())
    }

    suspend fun getUserInfo(): Result<UserInfo> {
        val r = getUserInfoReply()
        val d = r.data
        // A 401 or 403 replaces any server message. A 403 carrying "Forbidden" surfaces as
        // "Session expirée".
        return if (r.ok && d != null) Result.success(d)
        else Result.failure(Exception(if (r.httpCode == 401 || r.httpCode == 403) "Session expirée" else (r.message ?: "Erreur")))
    }

    suspend fun getProfiles(): Result<List<VpnProfile>> = withContext(Dispatchers.IO) {
        val r = exec<List<VpnProfile>>(Request.Builder().url(baseUrl() + "/api/vpn/profiles").get().build())
        if (r.ok && r.data != null) Result.success(r.data) else Result.failure(Exception(r.message ?: "Erreur"))
    }

    /**
     * code is the HTTP status, 410 for a deleted account, or -1 when the request threw.
     */
    data class AccountCheck(val code: Int, val message: String?)

    // Requête unique de heartbeat avec le client donné ; 401 « supprim… » devient 410.
    internal fun heartbeatOnce(c: OkHttpClient, payload: Map<String, Any?>): AccountCheck = try {
        c.newCall(post("/api/vpn/heartbeat", payload)).execute().use { res ->
            val b = res.body?.string() ?: ""
            // Reads "message" leniently and gives null when the body is not a JSON object or the
            // field is missing.
            val msg = runCatching { JsonParser.parseString(b).asJsonObject.get("message")?.asString }.getOrNull()
            // The check runs on the raw body and is case-sensitive. A 401 with {"message":"Compte
            // supprimé"} becomes 410, while "SUPPRIMÉ" stays 401.
            AccountCheck(if (res.code == 401 && b.contains("supprim")) 410 else res.code, msg)
        }
    } catch (e: Exception) { AccountCheck(-1, null) }

    suspend fun checkAccount(uploadMb: Double, downloadMb: Double,
                             profileId: Int?, vpnActive: Boolean = true): AccountCheck = withContext(Dispatchers.IO) {
        val payload = mapOf<String, Any?>("uploadMB" to uploadMb, "downloadMB" to downloadMb,
            "profileId" to profileId, "vpnActive" to vpnActive)
        // heartbeatOnce takes the client as a parameter, and this path passes a freshly built one.
        heartbeatOnce(getClient(), payload)
    }

    // Renvoie uniquement le code de checkAccount.
    suspend fun sendHeartbeat(uploadMb: Double, downloadMb: Double,
                              profileId: Int?, vpnActive: Boolean = true): Int =
        checkAccount(uploadMb, downloadMb, profileId, vpnActive).code

    suspend fun checkUpdate(currentVersionCode: Int): Result<AppUpdate> = withContext(Dispatchers.IO) {
        val r = exec<AppUpdate>(Request.Builder()
            .url("${baseUrl()}/api/update/check?versionCode=$currentVersionCode").get().build())
        if (r.ok && r.data != null) Result.success(r.data) else Result.failure(Exception(r.message ?: "Erreur"))
    }
    // Config distante, avec les infos de l'appareil.
    suspend fun getConfig(hwid: String, model: String, os: String, app: String):
        Reply<AppConfig> = withContext(Dispatchers.IO) {
        // All four device values are encoded, since model or OS strings may contain spaces.
        exec<AppConfig>(
            Request.Builder()
                .url("${baseUrl()}/api/client/config?device=${enc(hwid)}&model=${enc(model)}&os=${enc(os)}&app=${enc(app)}")
                .get().build())
    }

    // ---------- Accueil + achat in-app ----------
    internal fun deviceFields(hwid: String): MutableMap<String, Any?> = mutableMapOf(
        "hwid" to hwid, "deviceModel" to DeviceInfo.model(),
        "osVersion" to DeviceInfo.os(), "appVersion" to DeviceInfo.appVersion())

    /**
     * Trial and restore send only the device fields, and the caller reads the AuthData from the
     * Reply.
     */
    suspend fun startTrial(hwid: String): Reply<AuthData> = withContext(Dispatchers.IO) {
        exec<AuthData>(post("/api/client/trial", deviceFields(hwid)))
    }

    suspend fun restoreDevice(hwid: String): Reply<AuthData> = withContext(Dispatchers.IO) {
        exec<AuthData>(post("/api/client/restore-device", deviceFields(hwid)))
    }

    suspend fun createPayment(hwid: String, planId: Int, expectedAmount: Int, method: String):
        Reply<PaymentCreateData> = withContext(Dispatchers.IO) {
        // The payment fields are added next to the device fields in the same JSON object.
        val p = deviceFields(hwid); p["planId"] = planId; p["expectedAmount"] = expectedAmount; p["method"] = method
        exec<PaymentCreateData>(post("/api/client/payment/create", p))
    }

    suspend fun paymentStatus(reference: String, hwid: String): Reply<PaymentStatusData> =
        withContext(Dispatchers.IO) {
            // Both the reference and the hwid are encoded because they come from outside this
            // method.
            exec<PaymentStatusData>(Request.Builder()
                .url("${baseUrl()}/api/client/payment/status?reference=${enc(reference)}&hwid=${enc(hwid)}").get().build())
        }

    suspend fun cancelPayment(reference: String, hwid: String): Boolean = withContext(Dispatchers.IO) {
        val p = deviceFields(hwid); p["reference"] = reference
        // exec<Any> parses the data loosely and discards it, since only the ok flag is returned.
        exec<Any>(post("/api/client/payment/cancel", p)).ok
    }

    suspend fun redeemCode(hwid: String, code: String): Reply<AuthData> = withContext(Dispatchers.IO) {
        // The redeem code travels in the POST body rather than the URL.
        val p = deviceFields(hwid); p["code"] = code
        exec<AuthData>(post("/api/client/redeem", p))
    }

}
