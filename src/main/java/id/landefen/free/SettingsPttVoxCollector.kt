/*
 * Turns each vox-enabled value into an update of the shared holder and then redraws the vox
 * controls from that holder.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsPttVoxCollector(
    private val voxEnabledVal: Ref.BooleanRef,
    private val vox: SwitchCompat,
    private val voxSub: TextView,
    private val voxDetails: View,
    private val activity: MainActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The holder is written before the refresh, because refreshVoxUi reads the holder and is
        // not given the value.
        voxEnabledVal.element = value
        refreshVoxUi(voxEnabledVal, vox, voxSub, voxDetails, activity)
    }
}
