/*
 * Checks the typed username and password, then calls ApiClient.login on the lifecycle coroutine
 * scope with the device HWID. When a token comes back, it stores the session and returns RESULT_OK
 * to the caller. The skip link finishes without setting a result, so the caller gets the default
 * cancelled code. Errors appear in tvError, whether they come from the local check or from the
 * login response.
 */
package com.renletor.vpn.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.renletor.vpn.R
import com.renletor.vpn.network.ApiClient
import com.renletor.vpn.utils.PrefsManager
import com.renletor.vpn.utils.SecurityUtils
import com.renletor.vpn.utils.SessionManager
import com.renletor.vpn.utils.ThemeManager
import kotlinx.coroutines.launch

/** Connexion par identifiant et mot de passe ; RESULT_OK quand la session est ouverte. */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.applySystemBars(this)
        setContentView(R.layout.activity_login)
        val etUser = findViewById<EditText>(R.id.etUsername)
        val etPass = findViewById<EditText>(R.id.etPassword)
        val tvError = findViewById<TextView>(R.id.tvError)
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        val btn = findViewById<Button>(R.id.btnLogin)
        findViewById<View>(R.id.tvSkipLogin).setOnClickListener { finish() }

        btn.setOnClickListener {
            // Only the username is trimmed; the password is sent exactly as typed, spaces
            // included.
            val user = etUser.text.toString().trim()
            val pass = etPass.text.toString()
            // The username is checked first, so with both fields empty only the username message
            // appears; 0 means nothing is missing.
            val missing = when {
                user.isEmpty() -> R.string.error_username_required
                pass.isEmpty() -> R.string.error_password_required
                else -> 0
            }
            if (missing != 0) { tvError.text = getString(missing); tvError.visibility = View.VISIBLE; return@setOnClickListener }
            tvError.visibility = View.GONE
            progress.visibility = View.VISIBLE
            // The button stays disabled while the request runs, which stops a double tap from
            // sending two logins; it is re-enabled whatever the outcome.
            btn.isEnabled = false
            lifecycleScope.launch {
                val r = ApiClient.login(user, pass, SecurityUtils.getHWID(this@LoginActivity))
                progress.visibility = View.GONE
                btn.isEnabled = true
                val res = r.getOrNull()
                val token = res?.token
                if (token != null) {
                    // With a user object the full session is applied; with only a token, just the
                    // token is saved.
                    res.user?.let { SessionManager.applyAuth(token, it) } ?: PrefsManager.setAuthToken(token)
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // The message is chosen in order: the request's exception, then the server's
                    // message, then the generic failure string.
                    tvError.text = r.exceptionOrNull()?.message ?: res?.message ?: getString(R.string.error_login_failed)
                    tvError.visibility = View.VISIBLE
                }
            }
        }
    }
}
