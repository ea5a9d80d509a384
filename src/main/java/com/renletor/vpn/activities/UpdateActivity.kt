/*
 * Shows the version and changelog passed in the launching intent and, when the user accepts, hands
 * the APK URL to UpdateManager for download and install. It then polls UpdateManager every half
 * second to drive the progress bar and status text. onCreate fills the binding that startDownload
 * and the polling coroutine both use. The loop runs in lifecycleScope, so it ends with the
 * activity, when progress reaches 100, or when progress goes negative.
 */
package com.renletor.vpn.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.renletor.vpn.R
import com.renletor.vpn.databinding.ActivityUpdateBinding
import com.renletor.vpn.models.AppUpdate
import com.renletor.vpn.utils.ThemeManager
import com.renletor.vpn.utils.UpdateManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UpdateActivity : AppCompatActivity() {

    private lateinit var binding: ActivityUpdateBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Coloriser les barres système avant d'afficher l'écran.
        ThemeManager.applySystemBars(this)

        binding = ActivityUpdateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.apply {
            title = getString(R.string.update_available)
            setDisplayHomeAsUpEnabled(true)
        }

        // A missing apk_url ends setup here, after the action bar is set, so no text or listener
        // is attached. Missing version or changelog fall back to empty, so the screen shows
        // "Version ".
        val apkUrl    = intent.getStringExtra("apk_url") ?: return
        val version   = intent.getStringExtra("version") ?: ""
        val changelog = intent.getStringExtra("changelog") ?: ""

        binding.tvVersion.text   = "Version $version"
        binding.tvChangelog.text = changelog

        binding.btnUpdate.setOnClickListener {
            startDownload(apkUrl, version)
        }
        binding.btnLater.setOnClickListener { finish() }
    }

    /**
     * Both buttons are disabled before the download starts so a second tap cannot start a second
     * download. Only a negative progress value enables them again.
     */
    private fun startDownload(apkUrl: String, version: String) {
        binding.btnUpdate.isEnabled   = false
        binding.btnLater.isEnabled    = false
        binding.progressDownload.visibility = View.VISIBLE
        binding.tvDownloadStatus.visibility = View.VISIBLE
        binding.tvDownloadStatus.text = getString(R.string.downloading)

        // Télécharger puis lancer l'installation
        val appUpdate = AppUpdate(
            versionName  = version,
            versionCode  = 0,
            apkUrl       = apkUrl,
            changelog    = ""
        )
        UpdateManager.downloadAndInstall(this, appUpdate)

        // Polling progression (simple)
        lifecycleScope.launch {
            while (true) {
                val progress = UpdateManager.getDownloadProgress(this@UpdateActivity)
                // A failed or cancelled download (-1) is shown and both buttons come back.
                if (progress < 0) {
                    binding.tvDownloadStatus.text = "Échec du téléchargement. Réessaie."
                    binding.btnUpdate.isEnabled = true; binding.btnLater.isEnabled = true
                    break
                }
                binding.progressDownload.progress = progress
                binding.tvDownloadStatus.text = "$progress%"
                // At 100 or more the loop stops and the buttons stay disabled. For example,
                // progress 100 shows "100%" and then breaks.
                if (progress >= 100) break
                delay(500)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
