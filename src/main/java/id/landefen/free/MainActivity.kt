/*
 * Runs the main radio screen. It wires the power switch, push-to-talk button, device spinners and
 * menu buttons to PttManager and two activity-scoped view models, and refreshes header, status and
 * button text from the state they publish. Turning power on sets powerIntent, then either connects
 * at once or asks for the microphone; the permission callback finishes the connect or turns the
 * switch back off through setToggleChecked. The forced-location, channel-list and ban-list dialogs
 * keep their mutable state in Ref holders. Listeners and redraws share those holders, so each
 * redraw reads the latest values instead of copies.
 */
package id.landefen.free

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.AuthViewModel
import id.landefen.free.data.ChannelInfo
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.LocationResult
import id.landefen.free.data.PttHardwareBridge
import id.landefen.free.data.PttManager
import id.landefen.free.data.PttViewModel
import id.landefen.free.data.UserDataStore
import id.landefen.free.net.AdminUserSearchResult
import id.landefen.free.net.ApiResult
import id.landefen.free.net.ChannelBanEntry
import id.landefen.free.net.InternationalCityOption
import id.landefen.free.net.LocationProvinceOption
import id.landefen.free.net.RakomApi
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    lateinit var authViewModel: AuthViewModel
    lateinit var pttViewModel: PttViewModel
    lateinit var binding: ActivityMainBinding
    lateinit var channelHistoryManager: ChannelHistoryManager
    var loginDialog: AlertDialog? = null
    var loginButton: TextView? = null
    var verifyEmailDialog: AlertDialog? = null
    var forcedLocationDialog: AlertDialog? = null
    var announcementDialog: AlertDialog? = null
    var startupAutoStartHandled = false
    /** The user asked for the radio to be on, whether or not it is connected yet. */
    var powerIntent = false
    /**
     * Gates the latency text and the first case of the TX status; while false, both show the radio
     * as off.
     */
    var connected = false
    /**
     * A key into LCD_COLORS, applied again each time the radio turns on; an unknown key falls back
     * to cyan.
     */
    var currentLcdColor = "cyan"
    /**
     * While false, renderUsers only empties the member list, so hiding the list and clearing it
     * are the same step.
     */
    var showUsers = false
    /**
     * True only inside setToggleChecked. Without it, a switch change made in code would reach the
     * listener and call powerOn or powerOff a second time; for example, the revert after a denied
     * permission would run powerOff.
     */
    private var settingToggle = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A factory of this activity's own application (the shared default instance keeps the first one).
        val factory = ViewModelProvider.AndroidViewModelFactory(application)
        // Both view models come from the same factory and belong to this activity, so they keep
        // their state across a configuration change.
        authViewModel = ViewModelProvider(this, factory)[AuthViewModel::class.java]
        pttViewModel = ViewModelProvider(this, factory)[PttViewModel::class.java]
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        channelHistoryManager = ChannelHistoryManager(binding.tvHistory)
        // Both device spinners start with no items, so onItemSelected has nothing to pick until a
        // list is set.
        binding.spMic.adapter = ArrayAdapter<String>(this, R.layout.spinner_item_auth, mutableListOf())
        binding.spSpeaker.adapter = ArrayAdapter<String>(this, R.layout.spinner_item_auth, mutableListOf())
        // The Boolean marks the spinner's role: true for the microphone, false for the speaker. It
        // goes to pickDevice together with the selected label.
        listOf(binding.spMic to true, binding.spSpeaker to false).forEach { (spinner, input) ->
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // selectedItem is null when the adapter is empty, and then no device is
                    // picked.
                    spinner.selectedItem?.let { PttManager.pickDevice(it.toString(), input) }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        binding.swPower.setOnCheckedChangeListener { _, on ->
            if (settingToggle) return@setOnCheckedChangeListener
            if (on) powerOn() else powerOff()
        }
        bindPttButton()
        setupHardwarePtt()
        binding.btnProfile.setOnClickListener { showProfileDialog() }
        binding.btnSettings.setOnClickListener { showSettingsDialog() }
        binding.btnChannels.setOnClickListener { showChannelListDialog() }
        binding.btnEnterLeaveManual.setOnClickListener { PttManager.leave() }
        binding.btnMessages.setOnClickListener { showMessagesDialog() }
        // Flips the shared muted flag; only the switch into muted also releases the talk.
        binding.btnMute.setOnClickListener {
            PttManager.muted.value = !PttManager.muted.value
            if (PttManager.muted.value) PttManager.releaseTalk()
        }
        binding.btnUsers.setOnClickListener {
            // The visibility flip is redrawn through the debounced path, so quick taps rebuild the
            // list once.
            showUsers = !showUsers
            populateUserListDebounced()
        }
        // Each observer starts once here in lifecycleScope and is cancelled when the activity is
        // destroyed.
        lifecycleScope.observeAuthLifecycle(this)
        lifecycleScope.launch { ObservePttScope(this@MainActivity)(this) }
        lifecycleScope.launch { observePttConnState() }
        lifecycleScope.launch { observePttMuted() }
        lifecycleScope.launch { pttViewModel.transmitActive.collect(PttTransmitCollector(this@MainActivity)) }
        // The login dialog opens only when the view model holds no user, so a recreated activity
        // that is already signed in skips it.
        if (authViewModel.loggedInUser.value == null) showLoginDialog()
    }

    override fun onResume() {
        super.onResume()
        // The foreground flag is set before the bridge is notified, so that handler already sees
        // the screen as shown.
        PttHardwareBridge.isMainActivityForeground = true
        PttHardwareBridge.notifyAppOpenedFromBoundPtt()
    }

    override fun onPause() {
        // Cleared before super.onPause, so the bridge stops treating the screen as foreground as
        // early as possible.
        PttHardwareBridge.isMainActivityForeground = false
        super.onPause()
    }

    /**
     * The hardware bridge sees every key first. When it returns true the event is consumed;
     * otherwise normal dispatch runs.
     */
    override fun dispatchKeyEvent(event: KeyEvent) = PttHardwareBridge.handlePhysicalKey(event) || super.dispatchKeyEvent(event)

    @SuppressLint("ClickableViewAccessibility")
    private fun bindPttButton() = binding.btnPtt.setOnTouchListener { _, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> pttViewModel.pttPressed.tryEmit(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pttViewModel.pttPressed.tryEmit(false)
        }
        true
    }

    fun ui(block: () -> Unit) = runOnUiThread(block)

    /**
     * The result is truncated, not rounded; for example, 8 dp at density 2.75 gives 22 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    fun setToggleChecked(checked: Boolean) {
        settingToggle = true
        binding.swPower.isChecked = checked
        settingToggle = false
    }

    fun hasMicPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Each request code is handled on its own. An empty grantResults, as when the permission
     * dialog is dismissed, gives null from firstOrNull and counts as not granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_NOTIFICATIONS && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            authViewModel.setSetting("dm_notifications", true)
        }
        // The startup result is used only while powerIntent still holds, so a switch turned off
        // while the prompt was open does not connect.
        if (requestCode == REQUEST_STARTUP_PERMISSIONS && powerIntent) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                powerOnEngine()
            } else {
                powerIntent = false
                setToggleChecked(false)
                Toast.makeText(this, "Izin mikrofon diperlukan untuk menyalakan radio.", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun requestStartupPermissions() =
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_STARTUP_PERMISSIONS)

    private fun powerOn() {
        powerIntent = true
        // Without the microphone permission, the connect waits for onRequestPermissionsResult.
        if (hasMicPermission()) powerOnEngine() else requestStartupPermissions()
    }

    fun powerOnEngine() = PttManager.connect(this)

    fun powerOff() {
        // The intent is cleared before disconnecting, so a late permission result no longer
        // connects.
        powerIntent = false
        PttManager.disconnect()
    }

    fun autoStartRadioIfEnabled() {
        if (!authViewModel.autoStartRadio.value) return
        // The switch is set quietly and powerOn is called directly, because the listener ignores
        // changes made through setToggleChecked.
        setToggleChecked(true)
        powerOn()
    }

    /** Google sign-in is off in this build (no client id), so there is never a progress dialog. */
    fun dismissGoogleProgress() = Unit

    fun applyRadioState(on: Boolean) {
        binding.btnPtt.isEnabled = on
        binding.btnChannels.isEnabled = on
        // Off greys only tvStatus. The TX and latency texts keep their colour until the next
        // applyLcdColor.
        if (on) applyLcdColor(currentLcdColor) else binding.tvStatus.setTextColor(Color.GRAY)
    }

    fun applyLcdColor(color: String) {
        // For example, "amber" gives #FFB300; a key missing from the map uses the cyan value.
        val value = Color.parseColor(LCD_COLORS[color] ?: LCD_COLORS.getValue("cyan"))
        listOf(binding.tvStatus, binding.tvTxStatus, binding.tvLatency).forEach { it.setTextColor(value) }
    }

    fun applyBodyTheme(theme: String) =
        binding.root.setBackgroundColor(Color.parseColor(BODY_THEMES[theme] ?: BODY_THEMES.getValue("original")))

    fun applyLatency(ms: Int) {
        // Zero, a negative value or a disconnected radio clears the text; for example, 120 while
        // connected shows "Latensi 120 ms".
        binding.tvLatency.text = if (connected && ms > 0) "Latensi $ms ms" else ""
    }

    fun updateTxStatus() {
        // The checks run in order: an off radio wins over a missing verification, and both win
        // over an active transmission.
        binding.tvTxStatus.text = when {
            !connected -> "TX: radio mati"
            !authViewModel.isVerified.value -> "TX: verifikasi email dulu"
            pttViewModel.transmitActive.value -> "TX: mengirim"
            else -> "TX: siap"
        }
    }

    fun updateHeaderSpeaker() {
        // A blank profile name counts as none, and the logged-in user value is used instead.
        val user = authViewModel.userProfile.value?.name?.ifBlank { null } ?: authViewModel.loggedInUser.value
        // A speaker id of zero or below never matches a member, so only a real active speaker
        // replaces the user name.
        val speaker = PttManager.members.value.firstOrNull { it.id == PttManager.activeSpeaker.value && it.id > 0 }
        binding.tvHeader.text = when {
            speaker != null -> "Bicara: ${speaker.name}"
            user != null -> user
            else -> "Belum masuk"
        }
    }

    fun updateMuteIcon(muted: Boolean) {
        binding.btnMute.text = if (muted) "Speaker mati" else "Speaker"
    }

    fun updatePttButton(transmitting: Boolean) {
        binding.btnPtt.text = if (transmitting) "Mengirim…" else "PTT"
        // ARGB colours: red while transmitting, teal at rest.
        binding.btnPtt.setBackgroundColor(if (transmitting) 0xFFB52E40.toInt() else 0xFF126C80.toInt())
    }

    fun updatePttOptionVisibility(devices: List<String>) {
        // The spinners appear only when there is a choice, that is, two or more devices.
        val visibility = if (devices.size > 1) View.VISIBLE else View.GONE
        binding.spMic.visibility = visibility
        binding.spSpeaker.visibility = visibility
        // A new screen shows the devices picked before.
        binding.spMic.setSelection(devices.indexOf(PttManager.mic?.productName?.toString()).coerceAtLeast(0))
        binding.spSpeaker.setSelection(devices.indexOf(PttManager.speaker?.productName?.toString()).coerceAtLeast(0))
    }

    fun updatePokeBadge(pokes: Int) {
        binding.btnMessages.text = if (pokes > 0) "Pesan ($pokes)" else "Pesan"
    }

    /**
     * With no stored value, toggle mode is on.
     */
    private fun pttToggleMode() = PttManager.store.get(UserDataStore.PTT_TOGGLE_MODE, true)

    /** In toggle mode a press starts a talk and the next press ends it; a release does nothing. */
    fun startVoiceTransmission() = if (pttToggleMode() && PttManager.transmitActive.value) PttManager.releaseTalk() else PttManager.pressTalk()
    fun stopVoiceTransmission() {
        // In toggle mode a release is ignored; the talk ends on the next press through
        // startVoiceTransmission.
        if (!pttToggleMode()) PttManager.releaseTalk()
    }

    fun openExternalUrl(url: String) {
        // runCatching also catches the error raised when no app can open the URL, and shows a
        // toast instead.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Toast.makeText(this, "Tautan tidak dapat dibuka.", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Takes the first letter of at most two words; for example, "budi santoso wijaya" gives "BS".
     * A null or blank name gives "?".
     */
    fun profileInitials(name: String?): String =
        name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
            .joinToString("") { it.first().uppercase() }.ifEmpty { "?" }

    /** Rows built by rowWithSubtitle keep their subtitle under the tag "subtitle". */
    fun setActionSubtitle(row: View, text: String) {
        row.findViewWithTag<TextView>("subtitle")?.text = text
    }

    fun formatProfileExpiryDate(iso: String?): String {
        val parsed = runCatching {
            // Only the first 19 characters are parsed as UTC, so fractional seconds and a zone
            // suffix are dropped.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(iso.orEmpty().take(19))
        }.getOrNull() ?: return iso.orEmpty()
        // The output formatter sets no time zone, so it prints the day in the device's default
        // zone.
        return SimpleDateFormat("d MMM yyyy", Locale("id", "ID")).format(parsed)
    }

    /**
     * Matching ignores case; an unknown route is returned as given, in its own case.
     */
    fun formatRoute(route: String): String = when (route.lowercase()) {
        "" -> "—"
        "direct" -> "Langsung"
        "relay" -> "Relay"
        else -> route
    }

    /**
     * Both blocked states share one label; any other status, including an unknown one, offers to
     * add a friend.
     */
    fun friendshipActionLabel(status: String): String = when (status) {
        "FRIENDS" -> "Akhiri Pertemanan"
        "PENDING_OUTGOING" -> "Batalkan Permintaan"
        "PENDING_INCOMING" -> "Terima Pertemanan"
        "BLOCKED_BY_ME", "BLOCKED_BY_PEER" -> "Diblokir"
        else -> "Tambahkan sebagai Teman"
    }

    /**
     * An exact ISO code wins first. Otherwise the value is compared with each code's country name
     * in English or Indonesian; for example, "indonesia" matches "ID" through its English name.
     * Returns null when nothing matches.
     */
    fun detectedCountryCode(country: String, countryCodes: List<String>): String? {
        val value = country.trim()
        return countryCodes.firstOrNull { it.equals(value, ignoreCase = true) }
            ?: countryCodes.firstOrNull { code ->
                listOf(Locale.ENGLISH, Locale("id", "ID")).any { Locale("", code).getDisplayCountry(it).equals(value, ignoreCase = true) }
            }
    }

    /**
     * The list is always emptied first, so each run rebuilds it from the current members or leaves
     * it empty.
     */
    private val renderUsers = Runnable {
        binding.usersList.removeAllViews()
        if (showUsers) pttViewModel.members.value.forEach { member ->
            binding.usersList.addView(TextView(this).apply {
                text = member.name
                textSize = 16f
                setTextColor(Color.WHITE)
                setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6))
                setOnClickListener { showMemberDialog(member) }
            })
        }
    }

    /** Requests made in one pass of the main loop rebuild the list once. */
    fun populateUserListDebounced() {
        // Removing the pending runnable before posting leaves at most one rebuild queued.
        binding.usersList.removeCallbacks(renderUsers)
        binding.usersList.post(renderUsers)
    }

    /**
     * Suspends for as long as its scope lives. The button count updates even while the list is
     * hidden.
     */
    suspend fun collectMembers() {
        pttViewModel.members.collect {
            binding.btnUsers.text = if (it.isEmpty()) "Anggota" else "Anggota (${it.size})"
            if (showUsers) populateUserListDebounced()
        }
    }

    fun applyMemberDeviceStatus(member: ChannelMember?, networkIcon: ImageView, batteryIcon: ImageView, versionView: TextView) {
        networkIcon.setImageResource(when (member?.network?.lowercase()) {
            "wifi" -> R.drawable.ic_state_good
            "cellular" -> R.drawable.ic_state_fair
            else -> R.drawable.ic_state_none
        })
        // A missing member or battery value becomes -1 and shows the none icon. For example, 20
        // shows bad, 35 shows fair and 51 shows good.
        val battery = member?.battery ?: -1
        batteryIcon.setImageResource(when {
            battery < 0 -> R.drawable.ic_state_none
            battery <= 20 -> R.drawable.ic_state_bad
            battery <= 50 -> R.drawable.ic_state_fair
            else -> R.drawable.ic_state_good
        })
        versionView.text = member?.appVersion.orEmpty()
    }

    /** One at a time: closing an announcement marks it seen and shows the next one not seen yet. */
    fun maybeShowNextPublicAnnouncement() {
        // While one announcement is open, further calls do nothing; the dismiss listener continues
        // the chain.
        if (announcementDialog != null) return
        val seen = PttManager.store.seenAnnouncements()
        // Returns once every announcement has been seen.
        val next = authViewModel.publicAnnouncements.value.firstOrNull { it.id !in seen } ?: return
        announcementDialog = AlertDialog.Builder(this).setTitle(next.title).setMessage(next.body)
            .setPositiveButton("Tutup", null)
            .setOnDismissListener {
                // The id is marked seen before the next lookup, so the same announcement is not
                // picked again.
                PttManager.store.markAnnouncementSeen(next.id)
                announcementDialog = null
                maybeShowNextPublicAnnouncement()
            }
            .show()
    }

    fun showInternalMenuPage(id: String, label: String) {
        lifecycleScope.launch {
            when (val page = RakomApi.appMenuPage(id)) {
                is ApiResult.Success -> AlertDialog.Builder(this@MainActivity)
                    .setTitle(page.data.optString("title").ifBlank { label })
                    .setMessage(page.data.optString("content"))
                    .setPositiveButton("Tutup", null)
                    .show()
                is ApiResult.Error -> Toast.makeText(this@MainActivity, page.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Asks for the location the server requires before the user may go on; only a confirmed one closes it. */
    fun showForcedLocationDialog(name: String) {
        // A login that needs a location asks twice (its state and locationRequired); the open dialog keeps its input.
        if (forcedLocationDialog?.isShowing == true) return
        // The permission prompt does not block the dialog, which is built and shown straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION_PERMISSION,
            )
        }
        val provinceHint = "Pilih provinsi"
        val cityHint = "Pilih kota"
        val countryCodes = Locale.getISOCountries().sortedWith(ForcedLocationComparator())
        val spCountry = Spinner(this)
        // Row 0 is the hint, so spinner position p stands for countryCodes[p - 1].
        spCountry.adapter = spinnerAdapter(this, listOf("Pilih negara") + countryCodes.map { Locale("", it).getDisplayCountry(Locale("id", "ID")) })
        val provinceLabel = note("Provinsi")
        val spProvince = Spinner(this).apply { adapter = spinnerAdapter(this@MainActivity, listOf(provinceHint)) }
        val cityLabel = note("Kota")
        val spCity = Spinner(this)
        // The picker reads the country from the spinner each time it needs it, instead of holding
        // a copy.
        val picker = InternationalCityPicker(this) { forcedLocationCountry(countryCodes, spCountry) }
        val error = note(color = Color.parseColor("#D32F2F")).apply { visibility = View.GONE }
        val useCurrent = action("Gunakan lokasi saat ini")
        val submit = action("Konfirmasi & Masuk")
        val body = form(
            note("Halo $name, pilih lokasimu untuk melanjutkan."), spCountry, provinceLabel, spProvince, cityLabel, spCity,
            picker.layout, error, useCurrent, submit,
        )
        val dialog = AlertDialog.Builder(this).setTitle("Lokasi diperlukan")
            .setView(ScrollView(this).apply { addView(body) })
            .setCancelable(false)
            .create()
        forcedLocationDialog = dialog
        // The listeners, the loader and the submit handler all share these holders, so provinces
        // loaded later are visible to each of them.
        val provinces = Ref.ObjectRef<List<LocationProvinceOption>>().apply { element = emptyList() }
        val provinceNames = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
        val detected = Ref.ObjectRef<LocationResult?>()
        // Index -1 leaves the city spinner with only its hint until a province is chosen.
        bindCities(provinces, this, cityHint, spCity, -1)
        spCountry.onItemSelectedListener = ForcedLocationCountryListener(
            Ref.ObjectRef<String>().apply { element = "" }, picker, countryCodes, spCountry,
            provinceLabel, spProvince, cityLabel, spCity, picker.layout,
        )
        spProvince.onItemSelectedListener = ForcedLocationProvinceListener(provinces, this, cityHint, spCity)
        // Sets the field visibility once for the starting selection, before any listener has
        // fired.
        forcedLocationUpdateFields(provinceLabel, spProvince, cityLabel, spCity, picker.layout, countryCodes, spCountry)
        // Provinces arrive asynchronously and fill the holders above.
        lifecycleScope.launch { ProvinceLoader(provinces, provinceNames, this@MainActivity, provinceHint, spProvince, cityHint, spCity)() }
        val prefill = ForcedLocationPrefillAction(
            useCurrent, this, dialog, error, detected, spCountry, countryCodes, provinceNames, spProvince, provinces, spCity, picker,
        )
        useCurrent.setOnClickListener { prefill() }
        submit.setOnClickListener {
            submit.isEnabled = false
            submit.text = "Menyimpan…"
            error.visibility = View.GONE
            val country = forcedLocationCountry(countryCodes, spCountry)
            // Row 0 of both spinners is the hint.
            val province = provinceNames.element.getOrNull(spProvince.selectedItemPosition - 1)
            // For Indonesia the city comes from the spinner, with the hint row giving null; for
            // other countries it is the picker's selection, null if none was made.
            val city = if (country == "ID") spCity.selectedItem?.toString()?.takeIf { spCity.selectedItemPosition > 0 } else picker.selected?.name
            lifecycleScope.launch {
                submitForcedLocation(
                    this@MainActivity, country, province.takeIf { country == "ID" }, city, picker.selected.takeIf { country != "ID" },
                    detected, dialog, error, submit,
                )
            }
        }
        // The identity check stops an older dialog's dismissal from clearing a newer one.
        dialog.setOnDismissListener { if (forcedLocationDialog === dialog) forcedLocationDialog = null }
        dialog.show()
    }

    /** Finds a city of the picked foreign country by name; a tapped result or an exactly typed name is selected. */
    class InternationalCityPicker(private val activity: MainActivity, private val country: () -> String) {
        /**
         * Null until an exact name match or a tapped result; every new search clears it.
         */
        var selected: InternationalCityOption? = null
            private set
        /**
         * The country the last search ran for; onCountryChanged compares against it.
         */
        private var searchedCountry = ""
        private var search: Job? = null
        private val input = EditText(activity).apply { hint = "Cari kota"; setSingleLine(true) }
        private val results = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(input); addView(results) }

        init {
            // Text equal to the selected name, as set by a tap, starts no search; any other edit
            // searches again.
            input.doAfterTextChanged { if (it.toString() != selected?.name) find(it.toString().trim()) }
        }

        fun onCountryChanged() {
            // Detection picks the country and suggests its city before the spinner reports the
            // change, so a search already made for the new country stays.
            if (country() != searchedCountry) input.setText("")
        }

        fun suggest(city: String) = input.setText(city)

        private fun find(text: String) {
            selected = null
            // The earlier search is cancelled, so its results cannot land after the new query.
            search?.cancel()
            results.removeAllViews()
            searchedCountry = country()
            // Empty text leaves the selection and the results cleared.
            if (text.isEmpty()) return
            search = activity.lifecycleScope.launch {
                // An error gives an empty list, so the results stay empty.
                val found = (RakomApi.searchInternationalCities(searchedCountry, text) as? ApiResult.Success)?.data.orEmpty()
                // A case-insensitive exact match is selected without a tap.
                selected = found.firstOrNull { it.name.equals(text, ignoreCase = true) }
                found.forEach { option ->
                    results.addView(activity.note(option.name, Color.WHITE).apply {
                        setPadding(0, activity.dpToPx(8), 0, activity.dpToPx(8))
                        // selected is set before setText, so the text listener sees the selected
                        // name and starts no new search.
                        setOnClickListener { selected = option; input.setText(option.name); results.removeAllViews() }
                    })
                }
            }
        }
    }

    /** Shows the channels visited, newest first. */
    class ChannelHistoryManager(private val view: TextView) {
        fun update(channels: List<ChannelInfo>) {
            // Channels are joined in the order given; an empty list clears the text.
            view.text = if (channels.isEmpty()) "" else "Riwayat: " + channels.joinToString { "${it.number} ${it.name}" }
        }
    }

    companion object {
        /**
         * Distinct codes let onRequestPermissionsResult tell its requests apart.
         */
        const val REQUEST_STARTUP_PERMISSIONS = 41
        const val REQUEST_NOTIFICATIONS = 42
        const val REQUEST_LOCATION_PERMISSION = 43
        private val LCD_COLORS = mapOf("cyan" to "#4DD0E1", "amber" to "#FFB300", "white" to "#FFFFFF", "green" to "#69F0AE")
        private val BODY_THEMES = mapOf("original" to "#0F1117", "floral" to "#3A1F33", "military" to "#2B3322", "silver" to "#3A3F47")

        fun showRegisterDialogError(errorView: TextView, message: String) {
            errorView.text = message
            errorView.visibility = View.VISIBLE
        }

        fun updateThemeChecks(original: View, floral: View, military: View, silver: View, theme: String) {
            // Exactly one check is visible; INVISIBLE keeps the space of the others. An unknown
            // theme hides all four.
            mapOf("original" to original, "floral" to floral, "military" to military, "silver" to silver)
                .forEach { (name, check) -> check.visibility = if (name == theme) View.VISIBLE else View.INVISIBLE }
        }

        fun refreshToneSummary(
            toneVolumeVal: TextView,
            introEnabled: Ref.BooleanRef,
            startTone: Ref.FloatRef,
            meTone: Ref.FloatRef,
            remoteTone: Ref.FloatRef,
        ) {
            // Truncates toward zero; for example, 0.333 shows as "33%".
            fun pct(value: Float) = "${(value * 100).toInt()}%"
            toneVolumeVal.text = "Intro ${if (introEnabled.element) "aktif" else "mati"} · Mulai ${pct(startTone.element)} · " +
                "Selesai ${pct(meTone.element)} · Lawan ${pct(remoteTone.element)}"
        }

        /**
         * Fills the city spinner for province index provinceIndex; -1 leaves only the hint. A spinner that
         * already holds those cities keeps them and the picked one.
         */
        fun bindCities(
            provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
            activity: MainActivity,
            cityHint: String,
            spCity: Spinner,
            provinceIndex: Int,
        ) {
            // An index of -1, or one past the loaded provinces, leaves only the hint.
            val items = listOf(cityHint) + provinces.element?.getOrNull(provinceIndex)?.cities.orEmpty()
            // When the adapter already holds the same items, it is kept along with its current
            // selection.
            if (spCity.adapter?.let { a -> List(a.count) { a.getItem(it) } } == items) return
            spCity.adapter = ArrayAdapter(activity, R.layout.spinner_item_auth, items)
                .apply { setDropDownViewResource(R.layout.spinner_item_auth) }
        }

        /** The same action as ForcedLocationPrefillAction, for callers that keep no detected location. */
        fun prefillFromCurrentLocation(
            useCurrent: TextView,
            activity: MainActivity,
            dialog: AlertDialog,
            errorView: TextView,
            spCountry: Spinner,
            countryCodes: List<String>,
            provinceNames: Ref.ObjectRef<List<String>>,
            spProvince: Spinner,
            provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
            spCity: Spinner,
            foreignCityPicker: InternationalCityPicker,
        ) = forcedLocationPrefill(
            useCurrent, activity, dialog, errorView, Ref.ObjectRef(), spCountry,
            countryCodes, provinceNames, spProvince, provinces, spCity, foreignCityPicker,
        )

        /**
         * Draws the channel list: a banner for the current channel, then the channels of the current
         * tab that match the search, shown.element of them, and a row for more while some are left.
         * A null list redraws the last one.
         */
        fun showChannelListRender(
            progress: View, searchInput: EditText, tabUmum: TextView, tabRegional: TextView,
            current: Ref.ObjectRef<List<ChannelInfo>?>, currentTab: Ref.ObjectRef<String?>, shown: Ref.IntRef,
            container: LinearLayout, capHeightPx: Ref.IntRef, currentBannerVisible: Ref.BooleanRef,
            currentBannerHeightPx: Ref.IntRef, scrollView: View, activity: MainActivity, topOffsetPx: Int,
            statusBarH: Int, navBarH: Int, safeBottomPx: Int, dialogPadPx: Int, pageSize: Int, density: Float,
            dialog: Dialog, list: List<ChannelInfo>?,
        ) {
            // Passing null redraws from current.element after the change.
            fun redrawAfter(change: () -> Unit) = View.OnClickListener {
                change()
                showChannelListRender(
                    progress, searchInput, tabUmum, tabRegional, current, currentTab, shown, container, capHeightPx,
                    currentBannerVisible, currentBannerHeightPx, scrollView, activity, topOffsetPx, statusBarH, navBarH,
                    safeBottomPx, dialogPadPx, pageSize, density, dialog, null,
                )
            }
            fun line(text: String, heightPx: Int) = TextView(activity).apply {
                this.text = text
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dialogPadPx, 0, dialogPadPx, 0)
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, heightPx)
            }
            if (list != null) current.element = list
            val all = current.element.orEmpty()
            val tab = currentTab.element ?: "umum"
            val query = searchInput.text.toString().trim()
            // The query matches a name in any case or an exact channel number. An empty query
            // matches every channel of the tab, because every name contains "".
            val matches = all.filter { it.tab == tab && (it.name.contains(query, true) || it.number.toString() == query) }
            // The progress view shows until the first non-empty list arrives.
            progress.visibility = if (all.isEmpty()) View.VISIBLE else View.GONE
            tabUmum.setTextColor(if (tab == "umum") Color.WHITE else Color.GRAY)
            tabRegional.setTextColor(if (tab == "regional") Color.WHITE else Color.GRAY)
            // Switching tabs goes back to one page.
            tabUmum.setOnClickListener(redrawAfter { currentTab.element = "umum"; shown.element = pageSize })
            tabRegional.setOnClickListener(redrawAfter { currentTab.element = "regional"; shown.element = pageSize })
            // Never fewer than one page is shown.
            shown.element = shown.element.coerceAtLeast(pageSize)

            // The row height is 56 dp; for example, density 3 gives 168 px.
            val rowPx = (56 * density).toInt()
            // The banner follows the channel in use even when the tab or search hides it.
            val active = all.firstOrNull { it.number == PttManager.channel.value }
            currentBannerVisible.element = active != null
            currentBannerHeightPx.element = if (active != null) (40 * density).toInt() else 0
            container.removeAllViews()
            if (active != null) container.addView(line("Saat ini: ${active.name}", currentBannerHeightPx.element).apply {
                setBackgroundColor(0xFF126C80.toInt())
            })
            matches.take(shown.element).forEach { channel ->
                container.addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, rowPx)
                    addView(ImageView(activity).apply {
                        layoutParams = LinearLayout.LayoutParams((40 * density).toInt(), (40 * density).toInt())
                        AvatarLoader.loadChannelLogo(this, channel.logo, activity.lifecycleScope)
                    })
                    addView(line(channel.name, WRAP_CONTENT).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
                    addView(line("CH ${channel.number} · ${channel.memberCount} orang", WRAP_CONTENT).apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT) })
                    setOnClickListener {
                        PttManager.join(channel.number)
                        dialog.dismiss()
                    }
                })
            }
            // For example, 45 matches with 20 shown leaves 25, and a tap shows pageSize more.
            val left = matches.size - shown.element
            if (left > 0) container.addView(line("Tampilkan $left lagi", rowPx).apply { setOnClickListener(redrawAfter { shown.element += pageSize }) })
            // The empty note appears only after channels have loaded, so loading still shows
            // progress alone.
            if (matches.isEmpty() && all.isNotEmpty()) container.addView(line("Tidak ada channel", rowPx))

            // The available height: screen height minus the top offset, system bars, safe bottom
            // area and dialog padding.
            capHeightPx.element = activity.resources.displayMetrics.heightPixels - topOffsetPx - statusBarH - navBarH - safeBottomPx - 2 * dialogPadPx
            // The banner is counted by its own height, and every other child by rowPx. For
            // example, at density 2, a banner of 80 px and three rows of 112 px give 416 px,
            // unless the cap is smaller.
            val rows = container.childCount - if (currentBannerVisible.element) 1 else 0
            scrollView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, minOf(currentBannerHeightPx.element + rows * rowPx, capHeightPx.element))
        }

        /** Lists the channel's bans, then the found users not banned; editors get ban and unban buttons. */
        fun showChannelBlacklistDialogRebuild(
            container: LinearLayout, canEdit: Boolean, activity: MainActivity, number: Int,
            users: List<AdminUserSearchResult>, bans: List<ChannelBanEntry>,
        ) {
            fun row(label: String, button: String, userId: Int, ban: Boolean) = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(activity.note(label).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
                if (canEdit) addView(activity.action(button).apply {
                    setOnClickListener {
                        activity.lifecycleScope.launch {
                            val result = PttManager.dmApiCall { RakomApi.setChannelBan(it, number, userId, ban) }
                            // On an error the toast shows and the list is left as it was.
                            if (result is ApiResult.Error) return@launch Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
                            val fresh = PttManager.dmApiCall { RakomApi.channelBans(it, number) }
                            // If the fresh fetch fails, the list is rebuilt from the earlier bans.
                            showChannelBlacklistDialogRebuild(container, canEdit, activity, number, users, (fresh as? ApiResult.Success)?.data ?: bans)
                        }
                    }
                })
            }
            container.removeAllViews()
            container.addView(activity.note(if (bans.isEmpty()) "Belum ada yang diblokir." else "Diblokir:"))
            bans.forEach { container.addView(row(it.name, "Buka blokir", it.userId, false)) }
            // Users already banned are left out here, so no user appears in both sections.
            users.filter { user -> bans.none { it.userId == user.id } }
                .forEach { container.addView(row("${it.name} (@${it.username})", "Blokir", it.id, true)) }
        }
    }
}
