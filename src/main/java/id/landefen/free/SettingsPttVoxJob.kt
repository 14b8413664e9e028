/*
 * Binds the vox-enabled flow to the vox switch, subtitle and details through
 * SettingsPttVoxCollector, suspending until the calling coroutine is cancelled or the flow
 * completes.
 */
package id.landefen.free

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref

internal suspend fun settingsPttVoxJob(
    activity: MainActivity,
    voxEnabledVal: Ref.BooleanRef,
    vox: SwitchCompat,
    voxSub: TextView,
    voxDetails: View
) {
    activity.authViewModel.voxEnabled.collect(
        SettingsPttVoxCollector(voxEnabledVal, vox, voxSub, voxDetails, activity)
    )
}
