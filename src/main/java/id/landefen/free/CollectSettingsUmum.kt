package id.landefen.free

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sinkronkan tampilan Pengaturan Umum dengan nilai tersimpan di AuthViewModel.
internal fun CoroutineScope.collectSettingsUmum(
    activity: MainActivity,
    keepScreen: SwitchCompat,
    keepScreenWhileTalking: SwitchCompat,
    autoStartRadio: SwitchCompat,
    checkCyan: View,
    checkAmber: View,
    checkWhite: View,
    checkGreen: View,
    // cek centang tema.
    checkOriginal: View,
    checkFloral: View,
    checkMilitary: View,
    checkSilver: View,
    // saklar notifikasi DM.
    dmNotifications: SwitchCompat
) {
    // Each collect runs in its own coroutine, because a collect suspends until its flow ends and
    // would otherwise hold back the ones after it.
    launch { collectKeepScreen(activity, keepScreen) }
    launch { collectKeepScreenWhileTalking(activity, keepScreenWhileTalking) }
    launch { collectAutoStartRadio(activity, autoStartRadio) }
    launch { activity.authViewModel.lcdColor.collect(LcdColorCollector(checkCyan, checkAmber, checkWhite, checkGreen)) }
    // Highlight centang tema sesuai pilihan aktif.
    launch {
        activity.authViewModel.bodyTheme.collect { t ->
            MainActivity.updateThemeChecks(checkOriginal, checkFloral, checkMilitary, checkSilver, t)
        }
    }

    // sinkronkan saklar DM. Tampil ON hanya kalau pengguna
    // mengaktifkan DAN izin notifikasi OS memang diberikan.
    launch {
        // This runs on each saved value. Below Android 13 notifications need no runtime
        // permission, so only the saved choice counts. A permission change alone does not re-run
        // it.
        activity.authViewModel.dmNotificationsEnabled.collect { saved ->
            val ok = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) true
            else ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            dmNotifications.isChecked = saved && ok
        }
    }

}
