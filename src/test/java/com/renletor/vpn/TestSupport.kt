package com.renletor.vpn

import android.os.Looper
import com.renletor.vpn.network.ApiClient
import com.renletor.vpn.utils.SecurityUtils
import com.renletor.vpn.utils.SessionManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and [each]) until [what] holds or [timeoutMs] passes. */
internal fun waitUntil(timeoutMs: Long = 10_000, each: () -> Unit = {}, what: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        each()
        if (what()) return true
        Thread.sleep(20)
    }
    return false
}

/** Signs in a user of the panel stand-in's data file, as the login screen does. */
internal fun signIn(user: String, pass: String) = runBlocking {
    val r = ApiClient.login(user, pass, SecurityUtils.getHWID(RuntimeEnvironment.getApplication())).getOrThrow()
    SessionManager.applyAuth(r.token!!, r.user!!)
}
