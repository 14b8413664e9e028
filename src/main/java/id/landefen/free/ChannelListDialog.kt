/*
 * Opens the channel list dialog: two tabs, a search box, a progress bar and a scrolling container,
 * built in code on a dark background. The dialog is shown before any sizing is done, and the root
 * window insets are read to get the status and navigation bar heights. Those heights and fixed
 * offsets are passed on to cap the list height. Mutable Ref boxes hold the shared state, such as
 * the current list, tab, shown count, height cap and banner state. Both the search watcher and
 * ChannelListJob read and write the same boxes. Closing the dialog cancels both background jobs.
 */
package id.landefen.free

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.ChannelInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** The channel list from btnChannels; MainActivity.showChannelListRender draws its rows. */
internal fun MainActivity.showChannelListDialog() {
    val density = resources.displayMetrics.density
    val pad = dpToPx(12)
    val pageSize = 10
    // A width of 0 with weight 1 gives both tabs an equal share of the row.
    fun tab(label: String) = TextView(this).apply {
        text = label
        textSize = 16f
        gravity = Gravity.CENTER
        setPadding(pad, pad, pad, pad)
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
    }
    val tabUmum = tab("Umum")
    val tabRegional = tab("Regional")
    val searchInput = EditText(this).apply {
        hint = "Cari channel"
        isSingleLine = true
        setTextColor(Color.WHITE)
        setHintTextColor(Color.GRAY)
    }
    val progress = ProgressBar(this)
    val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val scrollView = ScrollView(this).apply { addView(container) }
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
        setBackgroundColor(Color.rgb(15, 17, 23))
        addView(LinearLayout(context).apply { addView(tabUmum); addView(tabRegional) })
        addView(searchInput)
        addView(progress)
        addView(scrollView)
    }
    val dialog = AlertDialog.Builder(this).setView(content).setNegativeButton("Tutup", null).create()
    dialog.show()

    // When no insets are available, both bar heights fall back to 0.
    val insets = ViewCompat.getRootWindowInsets(binding.root)?.getInsets(WindowInsetsCompat.Type.systemBars())
    val statusBarH = insets?.top ?: 0
    val navBarH = insets?.bottom ?: 0
    // Above the list: tabs, search and the dialog's button bar.
    val topOffsetPx = dpToPx(160)
    val safeBottomPx = dpToPx(16)
    // These Ref boxes are created once here and passed to both the watcher and the job, so a
    // search and a list update act on the same state.
    val current = Ref.ObjectRef<List<ChannelInfo>?>()
    val currentTab = Ref.ObjectRef<String?>()
    val shown = Ref.IntRef()
    val capHeightPx = Ref.IntRef()
    val bannerVisible = Ref.BooleanRef()
    val bannerHeightPx = Ref.IntRef()
    searchInput.addTextChangedListener(ChannelListSearchWatcher(
        this, progress, searchInput, tabUmum, tabRegional, current, currentTab, shown, container, capHeightPx, bannerVisible,
        bannerHeightPx, scrollView, topOffsetPx, statusBarH, navBarH, safeBottomPx, pad, pageSize, density, dialog,
    ))
    val list = ChannelListJob(
        this, dialog, progress, searchInput, tabUmum, tabRegional, current, currentTab, shown, container, capHeightPx,
        bannerVisible, bannerHeightPx, scrollView, topOffsetPx, statusBarH, navBarH, safeBottomPx, pad, pageSize, density,
    )
    // Two coroutines live as long as the dialog: one runs ChannelListJob, which fills the list,
    // and the other runs ChannelsRefreshJob.
    val jobs = listOf(
        lifecycleScope.launch { list.run() },
        lifecycleScope.launch { ChannelsRefreshJob(dialog, this@showChannelListDialog).run() },
    )
    dialog.setOnDismissListener { jobs.forEach { it.cancel() } }
    // The request is sent only after both jobs have been launched.
    pttViewModel.requestChannelsList()
}
