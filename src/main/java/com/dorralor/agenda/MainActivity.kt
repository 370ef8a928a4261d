/*
 * Starts the agenda app by building one AgendaStore and a PcSync tied to it, then hosting the
 * Compose UI, whose theme follows the store's settings. Lifecycle callbacks tell PcSync whether
 * the app is in the foreground and save the store when the activity stops or is destroyed. On
 * Android 13+, notification permission is requested once, and a shared-preferences flag stops
 * later prompts.
 */
package com.dorralor.agenda

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.dorralor.agenda.data.AgendaStore
import com.dorralor.agenda.data.PcSync
import com.dorralor.agenda.ui.AgendaApp
import com.dorralor.agenda.ui.AgendaTheme

class MainActivity : ComponentActivity() {
    /**
     * These fields are set in onCreate so the lifecycle callbacks can reach the same instances;
     * the ?. calls skip the work while they are null.
     */
    private var store: AgendaStore? = null
    private var pcSync: PcSync? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val s = AgendaStore(applicationContext)
        // PcSync gets the same store instance, so sync and UI share one data state.
        val p = PcSync(applicationContext, s)
        store = s
        pcSync = p

        setContent {
            // Lire la version force la recomposition à chaque modification.
            s.version
            // Any theme value other than "light", including unknown ones, selects dark.
            val dark = s.state.settings.theme != "light"
            AgendaTheme(dark = dark) {
                // Barres système alignées sur le thème.
                SideEffect {
                    // Both bars get the same ARGB colour per theme; toInt turns the Long literal
                    // into the Int the window expects.
                    window.statusBarColor = if (dark) 0xFF131722.toInt() else 0xFFF7F4FF.toInt()
                    window.navigationBarColor = if (dark) 0xFF131722.toInt() else 0xFFF7F4FF.toInt()
                    WindowCompat.getInsetsController(window, window.decorView).apply {
                        // Light-appearance bars draw dark icons, needed on the light background.
                        isAppearanceLightStatusBars = !dark
                        isAppearanceLightNavigationBars = !dark
                    }
                }
                AgendaApp(store = s, pcSync = p)

                // Demande d'autorisation notifications (Android 13+), une fois.
                val launcher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { /* résultat ignoré */ }
                // The Unit key runs this once per composition entry, not on each version-driven
                // recomposition.
                LaunchedEffect(Unit) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val granted = ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_GRANTED
                        val prefs = getSharedPreferences("agenda-app", Context.MODE_PRIVATE)
                        val asked = prefs.getBoolean("askedNotifications", false)
                        if (!granted && !asked) {
                            // The flag is saved before launching, so a denied or dismissed prompt
                            // is never shown again.
                            prefs.edit().putBoolean("askedNotifications", true).apply()
                            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }
            }
        }
    }

    // Signale à la synchronisation PC si l'application est au premier plan.
    override fun onResume() { super.onResume(); pcSync?.setForeground(true) }
    /**
     * Foreground is cleared before super.onPause, mirroring onResume.
     */
    override fun onPause() { pcSync?.setForeground(false); super.onPause() }

    // Sauvegarde immédiate à l'arrêt.
    override fun onStop() { store?.saveNow(); super.onStop() }
    override fun onDestroy() { store?.saveNow(); super.onDestroy() }
}
