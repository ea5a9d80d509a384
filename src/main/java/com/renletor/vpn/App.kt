package com.renletor.vpn

import android.app.Application
import com.renletor.vpn.utils.PrefsManager

/** Prépare les préférences avant tout écran ou service. */
open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        PrefsManager.init(this)
    }
}
