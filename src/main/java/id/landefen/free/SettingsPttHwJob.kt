/*
 * Binds the hardware-PTT enabled flow to its settings controls through SettingsPttHwCollector
 * until the calling coroutine is cancelled or the flow ends.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref

internal suspend fun settingsPttHwJob(
    activity: MainActivity,
    hwPtt: SwitchCompat,
    hwBind: View,
    hwBindDivider: View,
    selectedHwKeycode: Ref.IntRef,
    hwOpenApp: View,
    hwOpenAppDivider: View,
    hwOpenAppSwitch: SwitchCompat,
    hwOpenAppSub: TextView
) {
    // collect suspends here, and each value is handled by one shared collector instance.
    activity.authViewModel.hwPttEnabled.collect(
        SettingsPttHwCollector(
            hwPtt, hwBind, hwBindDivider, selectedHwKeycode,
            hwOpenApp, hwOpenAppDivider, hwOpenAppSwitch, hwOpenAppSub
        )
    )
}
