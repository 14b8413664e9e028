/*
 * Bridges the channel list flow to the channel list dialog: each emitted list is handed to
 * MainActivity.showChannelListRender together with every captured view, layout metric and Ref
 * holder. The Ref holders are mutable cells, so values such as the current list, tab, shown count
 * and banner size can persist between emissions instead of being fixed at construction.
 */
package id.landefen.free

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import id.landefen.free.data.ChannelInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class ChannelListCollector(private val dialog: Dialog, private val progress: View, private val searchInput: EditText, private val tabUmum: TextView, private val tabRegional: TextView, private val current: Ref.ObjectRef<List<ChannelInfo>?>, private val currentTab: Ref.ObjectRef<String?>, private val shown: Ref.IntRef, private val container: LinearLayout, private val capHeightPx: Ref.IntRef, private val currentBannerVisible: Ref.BooleanRef, private val currentBannerHeightPx: Ref.IntRef, private val scrollView: View, private val activity: MainActivity, private val topOffsetPx: Int, private val statusBarH: Int, private val navBarH: Int, private val safeBottomPx: Int, private val dialogPadPx: Int, private val pageSize: Int, private val density: Float) : FlowCollector<List<ChannelInfo>?> {
    override suspend fun emit(value: List<ChannelInfo>?) {
        // Lists that arrive after the dialog is dismissed are dropped so its views are not
        // redrawn; a null list is still forwarded while the dialog shows.
        if (dialog.isShowing) {
            MainActivity.showChannelListRender(progress, searchInput, tabUmum, tabRegional, current, currentTab, shown, container, capHeightPx, currentBannerVisible, currentBannerHeightPx, scrollView, activity, topOffsetPx, statusBarH, navBarH, safeBottomPx, dialogPadPx, pageSize, density, dialog, value)
        }
    }
}
