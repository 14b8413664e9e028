/*
 * Turns each emitted pair of user search results and ban entries into a rebuild of the channel
 * blacklist view, passing the captured container, edit flag, activity and number through
 * unchanged.
 */
package id.landefen.free

import android.widget.LinearLayout
import id.landefen.free.net.AdminUserSearchResult
import id.landefen.free.net.ChannelBanEntry
import kotlinx.coroutines.flow.FlowCollector

class ChannelBlacklistCollector(private val container: LinearLayout, private val canEdit: Boolean, private val activity: MainActivity, private val number: Int) : FlowCollector<Pair<List<AdminUserSearchResult>, List<ChannelBanEntry>>> {
    override suspend fun emit(value: Pair<List<AdminUserSearchResult>, List<ChannelBanEntry>>) {
        val (users, bans) = value
        MainActivity.showChannelBlacklistDialogRebuild(container, canEdit, activity, number, users, bans)
    }
}
