/*
 * Shows a draggable push-to-talk panel over other apps that mirrors PttManager state and lets the
 * user start or stop transmitting. Setup registers a preference listener, a screen-state receiver
 * and coroutine collectors. Connection, screen and "enabled" changes go through refresh, which
 * decides whether the panel exists. Other state changes go through render, which only repaints an
 * existing panel. The owner must call close to unregister these hooks and cancel the collectors;
 * show builds and attaches the views, while hide ends any talk the panel started and detaches
 * them.
 */
package id.landefen.free.data

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import id.landefen.free.AvatarLoader
import id.landefen.free.R

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Collectors run in the caller's scope and are tracked in jobs, so close cancels only the ones
 * this controller launched.
 */
class FloatingPttController(private val context: Context, private val scope: CoroutineScope) {
    private val prefs: SharedPreferences = preferences(context)
    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var root: LinearLayout? = null
    private var avatarPath: String? = null
    /**
     * These views are assigned only in show, before root is set; render returns while root is
     * null, so they are never read unassigned.
     */
    private lateinit var avatar: ImageView; private lateinit var name: TextView; private lateinit var channel: TextView; private lateinit var button: TextView
    /**
     * The elapsedRealtime of the last accepted press, used for a 400 ms debounce between talk
     * starts.
     */
    private var lastStart = 0L
    /**
     * savedName stays blank until the coroutine in init loads it, and render falls back to "Anda"
     * meanwhile.
     */
    private var screenOff = false; private var savedName = ""
    /**
     * With toggle true, one tap starts talk and the next stops it; otherwise talk lasts while the
     * button is held. ownsTalk records that this panel started the current transmission, so
     * release never ends talk begun elsewhere.
     */
    private var toggle = true; private var ownsTalk = false
    private val jobs = mutableListOf<Job>()

    private val screenReceiver = object : BroadcastReceiver() {
        // Only SCREEN_OFF and USER_PRESENT are registered, so the panel reappears after unlock
        // rather than on mere screen-on.
        override fun onReceive(context: Context?, intent: Intent?) { screenOff = intent?.action == Intent.ACTION_SCREEN_OFF; refresh() }
    }
    /**
     * Writes of "x" and "y" also fire this listener but are ignored; only "enabled" can show or
     * hide the panel.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> when (key) { "enabled" -> refresh() } }

    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
        val filter = IntentFilter().apply { addAction(Intent.ACTION_SCREEN_OFF); addAction(Intent.ACTION_USER_PRESENT) }
        ContextCompat.registerReceiver(context, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        jobs += scope.launch { UserDataStore(context).pttToggleModeFlow.collect { toggle = it } }
        jobs += scope.launch { savedName = UserDataStore(context).getSavedName(); render() }

        jobs += scope.launch { PttManager.selfUserId.collect { render() } }
        jobs += scope.launch { PttManager.channelTitle.collect { render() } }
        jobs += scope.launch { PttManager.channelsList.collect { render() } }
        // Connection changes use refresh, not render, because going OFFLINE must remove the panel.
        jobs += scope.launch { PttManager.connState.collect { refresh() } }
        jobs += scope.launch { PttManager.activeSpeaker.collect { render() } }
        jobs += scope.launch { PttManager.bargers.collect { render() } }
        jobs += scope.launch { PttManager.bargerNames.collect { render() } }
        jobs += scope.launch { PttManager.lastSpeakers.collect { render() } }
        jobs += scope.launch { PttManager.members.collect { render() } }
        jobs += scope.launch { PttManager.channel.collect { render() } }
        jobs += scope.launch { PttManager.transmitActive.collect { render() } }
        jobs += scope.launch { PttManager.talkElapsedMs.collect { render() } }
        jobs += scope.launch { PttManager.selfSilenced.collect { render() } }
        jobs += scope.launch { PttManager.muted.collect { render() } }
        jobs += scope.launch { PttManager.deniedUserPermissions.collect { render() } }
    }

    /**
     * Jobs are cancelled before hide so no collector can re-show the panel. runCatching absorbs
     * the exception unregisterReceiver throws on a second close.
     */
    fun close() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        runCatching { context.unregisterReceiver(screenReceiver) }
        jobs.forEach { it.cancel() }
        hide()
    }

    /**
     * For example, 16 dp at density 2.75 gives 44 px, truncated toward zero.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    private fun background(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(16).toFloat() }
    private fun label(size: Float) = TextView(context).apply { textSize = size; setTextColor(Color.WHITE); maxLines = 1; ellipsize = TextUtils.TruncateAt.END }

    private fun refresh() {
        // Any one of these conditions hides the panel, and hiding also ends talk this panel
        // started.
        if (screenOff || !enabled(context) || !permitted(context) || PttManager.connState.value == PttConnectionState.OFFLINE) hide() else {
            if (root == null) show()
            render()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun show() {
        val panel = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(8), dp(10), dp(10)); background = background(0xFF171E2B.toInt()); elevation = dp(8).toFloat() }
        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        avatar = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; contentDescription = "Foto pembicara" }
        header.addView(avatar, LinearLayout.LayoutParams(dp(38), dp(38)))
        val text = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(8), 0, 0, 0) }
        name = label(14f); channel = label(11f).also { it.setTextColor(0xFFA9BDCF.toInt()) }
        text.addView(name); text.addView(channel); header.addView(text, LinearLayout.LayoutParams(0, dp(44), 1f))
        // The close button only clears the preference; the listener then calls refresh, which
        // hides the panel. It stays hidden until "enabled" is set again.
        val close = label(24f).apply { this.text = "×"; gravity = Gravity.CENTER; contentDescription = "Tutup PTT melayang"; setOnClickListener { Companion.setEnabled(context, false) } }
        header.addView(close, LinearLayout.LayoutParams(dp(44), dp(44))); panel.addView(header)
        button = label(16f).apply { gravity = Gravity.CENTER; isClickable = true; contentDescription = "Tombol PTT" }
        panel.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(58)).apply { topMargin = dp(6) })
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        // Saved coordinates are clamped in case the screen is now smaller or rotated.
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        val params = WindowManager.LayoutParams(dp(240), WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP or Gravity.LEFT; x = prefs.getInt("x", dp(12)); y = prefs.getInt("y", dp(120)); clampPosition(this) }
        var startX = 0; var startY = 0; var touchX = 0f; var touchY = 0f
        // Dragging moves the panel by the finger's offset from the DOWN point. The position is
        // saved only on UP, so an interrupted drag keeps the last saved spot.
        header.setOnTouchListener { _, event -> when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { touchX = event.rawX; touchY = event.rawY; startX = params.x; startY = params.y }
            // If the layout update fails, the panel is hidden rather than left in an unknown
            // state.
            MotionEvent.ACTION_MOVE -> { params.x = startX + (event.rawX - touchX).toInt(); params.y = startY + (event.rawY - touchY).toInt(); clampPosition(params); runCatching { wm.updateViewLayout(panel, params) }.onFailure { hide() } }
            MotionEvent.ACTION_UP -> prefs.edit().putInt("x", params.x).putInt("y", params.y).apply()
        }; true }
        button.setOnTouchListener { _, event -> when (event.actionMasked) {
            // A DOWN while transmitting stops talk only in toggle mode; in hold mode the matching
            // UP handles it. Starting needs canTalk and at least 400 ms since the last start.
            // ownsTalk copies transmitActive right after pressTalk.
            MotionEvent.ACTION_DOWN -> if (PttManager.transmitActive.value) { if (toggle) { PttManager.releaseTalk(); ownsTalk = false } } else if (canTalk() && SystemClock.elapsedRealtime() - lastStart >= 400) { lastStart = SystemClock.elapsedRealtime(); PttManager.pressTalk(); ownsTalk = PttManager.transmitActive.value }
            MotionEvent.ACTION_UP -> if (!toggle && ownsTalk) release()
            // A cancelled gesture ends owned talk in either mode.
            MotionEvent.ACTION_CANCEL -> release()
        }; true }
        root = panel
        // If adding the window fails, clearing "enabled" stops later refreshes from retrying until
        // the user enables it again.
        try { wm.addView(panel, params) } catch (_: Throwable) { root = null; setEnabled(context, false); Toast.makeText(context, "PTT melayang tidak dapat dibuka. Periksa izin tampil di atas aplikasi lain.", Toast.LENGTH_LONG).show() }
    }

    private fun clampPosition(params: WindowManager.LayoutParams) {
        val metrics = context.resources.displayMetrics
        // The 240 dp width and 160 dp height bound the panel. coerceAtLeast(0) keeps the range
        // valid on screens smaller than that, since coerceIn throws when max is below min.
        params.x = params.x.coerceIn(0, (metrics.widthPixels - dp(240)).coerceAtLeast(0))
        params.y = params.y.coerceIn(0, (metrics.heightPixels - dp(160)).coerceAtLeast(0))
    }

    /**
     * Talk is possible only while connected, not silenced or muted, and without a "talk" denial.
     */
    private fun canTalk() = PttManager.connState.value == PttConnectionState.CONNECTED && !PttManager.selfSilenced.value && !PttManager.muted.value && "talk" !in PttManager.deniedUserPermissions.value
    private fun render() {
        root ?: return; val talking = PttManager.transmitActive.value
        val self = PttManager.selfUserId.value
        val online = PttManager.connState.value == PttConnectionState.CONNECTED
        // The most recent barger takes priority over the active speaker, and neither is shown
        // unless connected.
        val barger = if (online) PttManager.bargers.value.lastOrNull() else null
        // Speaker ids of zero or below mean nobody. Our own id is excluded, so our own talk falls
        // through to self.
        val other = PttManager.activeSpeaker.value.takeIf { online && it > 0 && it != self }
        val focused = barger ?: other ?: self
        // When idle, the avatar shows the launcher icon instead of a speaker photo.
        val idle = barger == null && other == null && !talking
        val speaker = PttManager.members.value.firstOrNull { it.id == focused }
        val label = when {
            barger != null -> PttManager.bargerNames.value[barger]?.takeIf { it.isNotBlank() }
            // Names starting with "#" from the channel's recent-speakers list are skipped.
            other != null -> PttManager.lastSpeakers.value[PttManager.channel.value]?.firstOrNull { it.userId == other }?.name?.takeIf { it.isNotBlank() && !it.startsWith("#") }
            else -> savedName.ifBlank { "Anda" }
        }
        // A non-blank member name wins, then the label, then "Pembicara".
        name.text = speaker?.name?.ifBlank { label } ?: label ?: "Pembicara"
        val active = PttManager.channelsList.value.firstOrNull { it.number == PttManager.channel.value }
        val channelLabel = active?.name.orEmpty().ifBlank { PttManager.channelTitle.value }
        channel.text = channelLabel.ifBlank { "Memuat channel…" }
        // avatarPath caches the last requested path so AvatarLoader runs only on change; hide
        // clears it so a new panel reloads.
        if (idle) { avatar.tag = null; avatarPath = null; avatar.setImageResource(R.mipmap.ic_launcher) } else { val path = speaker?.avatarPath.orEmpty(); if (avatarPath != path) { avatarPath = path; AvatarLoader.load(avatar, path, scope) } }

        button.text = when {
            talking && PttManager.channelBargeProtected.value -> {
                // Counts down to the talk limit, then shows the elapsed time once it is exceeded
                val elapsed = PttManager.talkElapsedMs.value.coerceAtLeast(0L)
                val limit = PttManager.channelTalkLimitMs.value.coerceAtLeast(1000L)
                // With a limit of 30000 and elapsed 12500, remaining is 17500, shown as "00:17".
                // Once elapsed reaches 31000, the elapsed time itself shows as "00:31". The limit
                // is floored at 1000 ms.
                val remaining = if (elapsed >= limit) elapsed else (limit - elapsed).coerceAtLeast(0L)
                val totalSeconds = remaining / 1_000L
                String.format(Locale.ROOT, "%02d:%02d", totalSeconds / 60L, totalSeconds % 60L)
            }
            talking -> if (toggle) "■ Selesai bicara" else "Lepas untuk selesai"
            PttManager.connState.value != PttConnectionState.CONNECTED -> "Menghubungkan…"
            PttManager.selfSilenced.value || "talk" in PttManager.deniedUserPermissions.value -> "Bicara tidak diizinkan"
            PttManager.muted.value -> "Speaker dimatikan"
            toggle -> "● Tekan untuk bicara"
            else -> "● Tahan untuk bicara"
        }
        button.alpha =
            if (talking && PttManager.channelBargeProtected.value && PttManager.talkElapsedMs.value >= PttManager.channelTalkLimitMs.value && (PttManager.talkElapsedMs.value / 500L) % 2L != 0L) 0.42f else 1f
        // Red while talking, teal when talk is allowed, grey otherwise.
        button.background = background(if (talking) 0xFFB52E40.toInt() else if (canTalk()) 0xFF126C80.toInt() else 0xFF38404C.toInt())
    }

    private fun release() {
        if (ownsTalk) PttManager.releaseTalk()
        ownsTalk = false
    }

    private fun hide() {
        release()
        // Removal is wrapped because the view may already be detached from the window manager.
        root?.let { runCatching { wm.removeViewImmediate(it) } }; root = null; avatarPath = null
    }

    companion object {
        private const val PREFS = "floating_ptt"
        fun preferences(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * Below API 23 the overlay permission is not a runtime setting, so it is treated as
         * granted.
         */
        fun permitted(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
        fun enabled(context: Context) = preferences(context).getBoolean("enabled", false)
        /**
         * The write reaches this controller's listener, which calls refresh to show or hide the
         * panel.
         */
        fun setEnabled(context: Context, enabled: Boolean) = preferences(context).edit().putBoolean("enabled", enabled).apply()
    }
}
