package dev.telletra.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Channels are created before anything is scheduled, so alarms that fire later always find
        // their channel.
        Notif.channels(this)
        // Request POST_NOTIFICATIONS at runtime (Android 13+). Best-effort;
        // never crash if denied or unsupported.
        try {
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                // Only asked when not yet granted; 71 is the request code, and denial leaves the
                // app running without notifications.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 71)
            }
        } catch (_: Exception) {}
        // Schedule all alarms. Best-effort.
        try { Alarms.scheduleAll(this) } catch (_: Exception) {}
        // The app state can ask for the notification permission again through this callback.
        AppState(applicationContext).let { st ->
            st.requestNotificationPermission = {
                // Runs later on request, so the permission is checked again each time; it may have
                // been granted since launch.
                try {
                    if (Build.VERSION.SDK_INT >= 33 &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED
                    ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 71)
                } catch (_: Exception) {}
            }
            // The callback is registered before setContent, so the UI gets an AppState that
            // already holds it.
            setContent { TelletraRoot(st) }
        }
    }
}
