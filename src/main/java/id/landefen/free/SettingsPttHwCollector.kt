/*
 * Reflects the hardware-PTT enabled flag in the settings screen. On each emitted value it sets the
 * switch and shows or hides the key-binding row and its divider. It then updates the open-app
 * controls through refreshHwOpenAppUi, which also depends on the chosen keycode.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsPttHwCollector(
    private val hwPtt: SwitchCompat,
    private val hwBind: View,
    private val hwBindDivider: View,
    private val selectedHwKeycode: Ref.IntRef,
    private val hwOpenApp: View,
    private val hwOpenAppDivider: View,
    private val hwOpenAppSwitch: SwitchCompat,
    private val hwOpenAppSub: TextView
) : FlowCollector<Boolean> {
    /**
     * The switch is set first because refreshHwOpenAppUi is given hwPtt and reads its new state.
     * Setting isChecked also triggers any checked-change listener attached to the switch.
     */
    override suspend fun emit(value: Boolean) {
        hwPtt.isChecked = value
        hwBind.visibility = if (value) View.VISIBLE else View.GONE
        hwBindDivider.visibility = if (value) View.VISIBLE else View.GONE
        refreshHwOpenAppUi(
            hwPtt, selectedHwKeycode, hwOpenApp, hwOpenAppDivider, hwOpenAppSwitch, hwOpenAppSub
        )
    }
}
