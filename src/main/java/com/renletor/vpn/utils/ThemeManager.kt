package com.renletor.vpn.utils

import android.app.Activity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.renletor.vpn.R

/** Barres système sombres (couleur du fond) avec icônes claires. */
object ThemeManager {
    fun applySystemBars(activity: Activity) {
        val bg = ContextCompat.getColor(activity, R.color.bg_primary)
        activity.window.statusBarColor = bg
        activity.window.navigationBarColor = bg
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }
}
