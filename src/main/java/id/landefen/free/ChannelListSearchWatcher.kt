/*
 * Re-renders the channel list dialog on every edit of the search field, using the same renderer
 * and captured state as the flow collectors. The typed text itself is not passed on; the renderer
 * receives searchInput along with the latest published channel list.
 */
package id.landefen.free

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import id.landefen.free.data.ChannelInfo
import kotlin.jvm.internal.Ref

class ChannelListSearchWatcher(private val activity: MainActivity, private val progress: View, private val searchInput: EditText, private val tabUmum: TextView, private val tabRegional: TextView, private val current: Ref.ObjectRef<List<ChannelInfo>?>, private val currentTab: Ref.ObjectRef<String?>, private val shown: Ref.IntRef, private val container: LinearLayout, private val capHeightPx: Ref.IntRef, private val currentBannerVisible: Ref.BooleanRef, private val currentBannerHeightPx: Ref.IntRef, private val scrollView: View, private val topOffsetPx: Int, private val statusBarH: Int, private val navBarH: Int, private val safeBottomPx: Int, private val dialogPadPx: Int, private val pageSize: Int, private val density: Float, private val dialog: Dialog) : TextWatcher {
    /**
     * Only the change notification matters, so the before and after hooks stay empty.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Reads the current snapshot through .value instead of collecting, so each keystroke
        // redraws at once with the last published list, which may be null; unlike the collectors,
        // there is no dialog.isShowing check here.
        MainActivity.showChannelListRender(progress, searchInput, tabUmum, tabRegional, current, currentTab, shown, container, capHeightPx, currentBannerVisible, currentBannerHeightPx, scrollView, activity, topOffsetPx, statusBarH, navBarH, safeBottomPx, dialogPadPx, pageSize, density, dialog, activity.pttViewModel.channelsList.value)
    }
    override fun afterTextChanged(s: Editable?) {}
}
