/*
 * Keeps settings widgets in step with authViewModel. Each collect function suspends while it
 * copies every new value into its view, and stops when the caller's job is cancelled. The
 * collector class and the two refresh functions work out which views are visible and what the
 * subtitles say from the current state. Setting isChecked or progress from code fires no click
 * listener and only non-user progress changes, so these updates are not stored back.
 */
package id.landefen.free

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import id.landefen.free.data.PttHardwareBridge
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun collectKeepScreen(activity: MainActivity, keepScreen: SwitchCompat) {
    activity.authViewModel.keepScreenOn.collect { keepScreen.isChecked = it }
}

internal suspend fun collectKeepScreenWhileTalking(activity: MainActivity, keepScreenWhileTalking: SwitchCompat) {
    activity.authViewModel.keepScreenOnWhileTalking.collect { keepScreenWhileTalking.isChecked = it }
}

internal suspend fun collectAutoStartRadio(activity: MainActivity, autoStartRadio: SwitchCompat) {
    activity.authViewModel.autoStartRadio.collect { autoStartRadio.isChecked = it }
}

/** Marks the chosen LCD colour; the others' checks are hidden. */
internal class LcdColorCollector(
    private val checkCyan: View,
    private val checkAmber: View,
    private val checkWhite: View,
    private val checkGreen: View,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // A value matching none of the four hides every check; INVISIBLE keeps their space so the
        // rows do not shift.
        mapOf("cyan" to checkCyan, "amber" to checkAmber, "white" to checkWhite, "green" to checkGreen)
            .forEach { (name, check) -> check.visibility = if (name == value) View.VISIBLE else View.INVISIBLE }
    }
}

/** The slider holds the gain in tenths, so 1.0x sits at 10. */
internal suspend fun collectMicGain(activity: MainActivity, micGain: SeekBar, micGainVal: TextView) {
    activity.authViewModel.micGain.collect { gain ->
        micGain.progress = (gain * 10).roundToInt()
        // Locale.ROOT keeps the decimal point a dot on every device, so 1.5 shows as "1.5x".
        micGainVal.text = String.format(Locale.ROOT, "%.1fx", gain)
    }
}

internal suspend fun collectConnectTone(activity: MainActivity, connectTone: SwitchCompat) {
    activity.authViewModel.connectToneEnabled.collect { connectTone.isChecked = it }
}

/** The open-app row is offered only while hardware PTT is on and a key is bound. */
internal fun refreshHwOpenAppUi(
    hwPtt: SwitchCompat,
    selectedHwKeycode: Ref.IntRef,
    hwOpenApp: View,
    hwOpenAppDivider: View,
    hwOpenAppSwitch: SwitchCompat,
    hwOpenAppSub: TextView,
) {
    // A keycode of 0 means no key is bound.
    val available = hwPtt.isChecked && selectedHwKeycode.element != 0
    hwOpenApp.visibility = if (available) View.VISIBLE else View.GONE
    // The divider always follows the row's visibility.
    hwOpenAppDivider.visibility = hwOpenApp.visibility
    hwOpenAppSwitch.isEnabled = available
    hwOpenAppSub.text = if (available) {
        "Tekan ${PttHardwareBridge.keyLabel(selectedHwKeycode.element)} untuk membuka aplikasi lalu bicara"
    } else "Aktifkan PTT tombol fisik dan pilih tombolnya dulu"
}

internal fun refreshVoxUi(
    voxEnabledVal: Ref.BooleanRef,
    vox: SwitchCompat,
    voxSub: TextView,
    voxDetails: View,
    activity: MainActivity,
) {
    // The switch mirrors the stored value, and the details text appears only while VOX is on.
    vox.isChecked = voxEnabledVal.element
    voxSub.text = if (voxEnabledVal.element) "Suara membuka PTT otomatis" else "Bicara lepas tangan dengan suara"
    voxDetails.visibility = if (voxEnabledVal.element) View.VISIBLE else View.GONE
}
