/*
 * Builds three dialogs in code for signing in with a six-digit number code. The first requests a
 * code, shows it and polls until another device confirms it. The second lets a signed-in user
 * inspect such a code and then approve it. The third lists linked POC devices and offers rename
 * and revoke actions. Shared helpers build a dark vertical column, labels and buttons, then wrap
 * the column in a ScrollView inside a dialog 94% of the screen width. Network calls run in the
 * caller's CoroutineScope and touch views directly, so that scope must dispatch on the UI thread.
 */
package id.landefen.free

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.AuthViewModel
import id.landefen.free.net.ApiResult
import id.landefen.free.net.DeviceCodeApi
import id.landefen.free.net.DeviceCodeChallenge
import id.landefen.free.net.DeviceCodePreview

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; each show function keeps its dialog's state in local variables
 * captured by its click, dismiss and coroutine closures.
 */
object DeviceCodeDialogs {
    /**
     * Vertical container with 8/4 dp padding, using the same dark colour that dialog() later gives
     * the window background.
     */
    private fun column(activity: Activity) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(4))
        setBackgroundColor(Color.rgb(15, 17, 23))
    }

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating: 5 dp at density
     * 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
     */
    private fun Activity.dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Centred white full-width text with font padding off, so stacked labels sit tightly.
     */
    private fun Activity.label(text: String, size: Float = 18f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setIncludeFontPadding(false)
        setPadding(dp(1), dp(2), dp(1), dp(2))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    /**
     * Not focusable in touch mode, so the first tap fires the click instead of only taking focus;
     * the 48 dp minimum keeps a usable touch target.
     */
    private fun Activity.button(text: String) = Button(this).apply {
        this.text = text
        textSize = 18f
        isAllCaps = false
        isFocusableInTouchMode = false
        minimumHeight = dp(48)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    /**
     * Order matters: the dialog is shown first, then the window gets its background and width, and
     * the caller's configure runs last so it can override any of these.
     */
    private fun dialog(
        activity: Activity,
        content: LinearLayout,
        configure: AlertDialog.() -> Unit
    ) = AlertDialog.Builder(activity)
        .setView(ScrollView(activity).apply {
            addView(content)
            // Stretches the content to the scroll view's height when the content is shorter.
            isFillViewport = true
        })
        .create()
        .apply {
            show()
            window?.setBackgroundDrawable(ColorDrawable(Color.rgb(15, 17, 23)))
            window?.setLayout(
                (activity.resources.displayMetrics.widthPixels * 0.94f).toInt(),
                WRAP_CONTENT
            )
            configure()
        }

    /**
     * Shows a code for this device to be signed in by another device, regenerating on request and
     * releasing the code on the server whenever the dialog closes.
     */
    fun showLogin(
        activity: Activity,
        auth: AuthViewModel,
        scope: CoroutineScope,
        configure: AlertDialog.() -> Unit = {}
    ) {
        val content = column(activity)
        // Placeholder while a code is being created; the dash is shown after failure or expiry.
        val codeText = activity.label("…", 36f).apply {
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        }
        val statusText = activity.label("Membuat kode…", 16f)
        val refreshButton = activity.button("Buat kode baru")
        val cancelButton = activity.button("Kembali")

        content.apply {
            addView(activity.label("Login dengan kode angka", 22f))
            addView(codeText)
            addView(activity.label("Di perangkat yang sudah login: Profil → Hubungkan perangkat. Masukkan kode ini."))
            addView(statusText)
            // Buttons sit directly below the code, above the instructions
            addView(refreshButton, 2)
            // Refresh inserted at index 2 pushes the instructions to 3, and cancel at 3 pushes
            // them to 4, giving title, code, refresh, cancel, instructions, status.
            addView(cancelButton, 3)
        }

        val dialog = dialog(activity, content, configure)
        // If the scope's Job finishes, the dialog is dismissed on the UI thread, because
        // completion handlers may run on any thread. The handle is disposed on dismiss; with no
        // Job in the scope there is no hook.
        val disposeOnCancel = scope.coroutineContext[Job]?.invokeOnCompletion {
            activity.runOnUiThread { dialog.dismiss() }
        }
        // Shared by generate, cancelCurrent and the dismiss listener; it is set only after
        // creation succeeds, so a failed creation leaves nothing to cancel on the server.
        var currentChallenge: DeviceCodeChallenge? = null
        var generationJob: Job? = null

        // Stops the running poll and asks the server to drop the outstanding code. The cancel
        // request runs as its own coroutine in the scope, so cancelling generationJob does not
        // abort it.
        fun cancelCurrent() {
            generationJob?.cancel()
            currentChallenge?.let { challenge ->
                scope.launch { DeviceCodeApi.cancel(challenge.deviceToken) }
            }
            currentChallenge = null
        }

        // Always cancels the previous code first, so at most one code is polled at a time; refresh
        // stays disabled until creation succeeds or fails.
        fun generate() {
            cancelCurrent()
            refreshButton.isEnabled = false
            codeText.text = "…"
            statusText.text = "Membuat kode…"
            generationJob = scope.launch {
                val challenge = when (val created = auth.createNumberLogin()) {
                    is ApiResult.Error -> {
                        codeText.text = "—"
                        statusText.text = created.message
                        refreshButton.isEnabled = true
                        return@launch
                    }
                    is ApiResult.Success -> created.data
                }
                currentChallenge = challenge
                // Splits the code into two groups of three for reading, e.g. "482913" becomes "482
                // 913".
                codeText.text = "${challenge.code.take(3)} ${challenge.code.takeLast(3)}"
                // Runs after layout; the identity check makes a callback left over from a replaced
                // code do nothing.
                codeText.post {
                    if (dialog.isShowing && currentChallenge === challenge) {
                        (content.parent as? ScrollView)?.scrollTo(0, 0)
                    }
                }
                refreshButton.isEnabled = true
                // Deadline on the monotonic elapsed clock, unaffected by wall-clock changes;
                // expiresIn of 300 seconds puts it 300000 ms ahead.
                val deadline = SystemClock.elapsedRealtime() + challenge.expiresIn * 1000L
                // Cleared only when login completes; leaving the loop for any other reason keeps
                // it true.
                var expired = true
                while (isActive && dialog.isShowing && SystemClock.elapsedRealtime() < deadline) {
                    // Whole seconds left, floored and never negative; 125 s is shown as "2:05",
                    // with Locale.US keeping ASCII digits.
                    val remaining = ((deadline - SystemClock.elapsedRealtime()) / 1000L).coerceAtLeast(0L)
                    statusText.text = "Menunggu konfirmasi · %d:%02d".format(
                        Locale.US, remaining / 60L, remaining % 60L
                    )
                    // Waits one interval before every poll, so the countdown text refreshes only
                    // once per interval.
                    delay(challenge.interval * 1000L)
                    // Rechecks after the sleep so no poll is sent once the code has expired.
                    if (SystemClock.elapsedRealtime() >= deadline) break
                    when (val poll = DeviceCodeApi.poll(challenge.deviceToken)) {
                        is ApiResult.Success -> {
                            // No login data yet: the code has not been confirmed
                            auth.completeNumberLogin(poll.data ?: continue)
                            expired = false
                            break
                        }
                        is ApiResult.Error -> {
                            // A missing status code becomes 0, so only the network flag can mark
                            // such an error as retryable.
                            val status = poll.statusCode ?: 0
                            // Network, server and rate-limit errors are retried after a pause
                            if (poll.isNetworkError || status >= 500 || status == 429) {
                                statusText.text = poll.message
                                // This pause comes on top of the normal interval delay at the
                                // start of the next pass.
                                delay(3_000L)
                            } else {
                                statusText.text = poll.message
                                return@launch
                            }
                        }
                    }
                }
                if (expired) {
                    codeText.text = "—"
                    statusText.text = "Kode kedaluwarsa. Buat kode baru."
                } else {
                    // Cleared before dismiss, so the dismiss listener's cancelCurrent sends no
                    // second cancel; the one cancel is launched just above. Dismissing also
                    // cancels this coroutine, which has no work left by then.
                    currentChallenge = null
                    scope.launch { DeviceCodeApi.cancel(challenge.deviceToken) }
                    dialog.dismiss()
                }
            }
        }

        refreshButton.setOnClickListener { generate() }
        cancelButton.setOnClickListener { dialog.dismiss() }
        // Covers every way out (back, Kembali, success, end of the scope): the scope hook is
        // detached and any outstanding code is cancelled on the server.
        dialog.setOnDismissListener {
            disposeOnCancel?.dispose()
            cancelCurrent()
        }
        // A first code is requested as soon as the dialog opens.
        generate()
    }

    /**
     * Two-step approval: the first press of the submit button inspects the typed code, and the
     * second approves the previewed device, after asking for a name if that device is a POC.
     */
    fun showApprove(
        activity: Activity,
        auth: AuthViewModel,
        scope: CoroutineScope,
        configure: AlertDialog.() -> Unit = {}
    ) {
        val content = column(activity)
        // Number keyboard capped at six characters by the filter, matching the length check on
        // submit.
        val codeInput = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
            hint = "123456"
            textSize = 24f
            setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY)
            gravity = Gravity.CENTER
            setSingleLine(true)
            minimumHeight = activity.dp(48)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        // Stays hidden until an inspected preview turns out to be a POC.
        val deviceNameInput = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            filters = arrayOf(InputFilter.LengthFilter(40))
            hint = "Nama unik, misalnya POC Gudang"
            textSize = 18f
            setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY)
            gravity = Gravity.CENTER
            setSingleLine(true)
            minimumHeight = activity.dp(48)
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        val statusText = activity.label("", 16f)
        val submitButton = activity.button("Periksa kode")
        val reviseButton = activity.button("Ganti kode").apply { visibility = View.GONE }
        val cancelButton = activity.button("Kembali")

        content.apply {
            addView(activity.label("Hubungkan perangkat", 22f))
            addView(activity.label("Masukkan enam angka yang tampil pada perangkat tujuan."))
            addView(codeInput)
            addView(deviceNameInput)
            addView(statusText)
            addView(submitButton)
            addView(reviseButton)
            addView(cancelButton)
        }

        val dialog = dialog(activity, content, configure)
        val disposeOnCancel = scope.coroutineContext[Job]?.invokeOnCompletion {
            activity.runOnUiThread { dialog.dismiss() }
        }
        // Mode switch for the submit button: null means the next press inspects the typed code,
        // non-null means it approves this preview.
        var inspectedPreview: DeviceCodePreview? = null
        var currentJob: Job? = null

        // Locks the code field so the approval goes to the device that was previewed, and switches
        // the submit button to its approve label.
        fun review(preview: DeviceCodePreview) {
            codeInput.isEnabled = false
            val target = if (preview.clientKind == "poc") "POC" else "Android"
            if (preview.clientKind == "poc") {
                deviceNameInput.visibility = View.VISIBLE
                deviceNameInput.requestFocus()
                statusText.text = "Beri nama unik untuk POC ini. Nama akan terlihat pada daftar channel dan pemantauan server."
            } else {
                // An empty string stands in for the user name when loggedInUser holds null.
                val user = auth.loggedInUser.value.orEmpty()
                statusText.text = "Hubungkan akun $user ke $target (${preview.deviceLabel})?"
            }
            submitButton.text = "Hubungkan"
            reviseButton.visibility = View.VISIBLE
        }

        // Back to step one: clears the preview, both inputs and the status, and restores the first
        // label.
        fun resetDraft() {
            inspectedPreview = null
            codeInput.isEnabled = true
            codeInput.text.clear()
            deviceNameInput.text.clear()
            deviceNameInput.visibility = View.GONE
            statusText.text = ""
            submitButton.text = "Periksa kode"
            reviseButton.visibility = View.GONE
            codeInput.requestFocus()
        }

        reviseButton.setOnClickListener { resetDraft() }

        submitButton.setOnClickListener {
            // Read at press time, so the coroutine stays in the mode the user saw even if state
            // changes while it runs.
            val preview = inspectedPreview
            val code = codeInput.text.toString()
            // The length is checked only in the inspect step; during approval the code field is
            // locked.
            if (preview == null && code.length != 6) {
                statusText.text = "Masukkan enam angka."
                return@setOnClickListener
            }
            // Both buttons stay disabled while a request runs; every path that does not dismiss
            // re-enables them.
            submitButton.isEnabled = false
            reviseButton.isEnabled = false
            statusText.text = "Memproses…"
            currentJob = scope.launch {
                // First press inspects the code, the second one approves it
                if (preview == null) {
                    val inspected = when (val response = auth.inspectNumberCode(code)) {
                        is ApiResult.Error -> {
                            statusText.text = response.message
                            submitButton.isEnabled = true
                            reviseButton.isEnabled = true
                            return@launch
                        }
                        is ApiResult.Success -> response.data
                    }
                    // Stored before review, so the next press takes the approve branch.
                    inspectedPreview = inspected
                    review(inspected)
                    submitButton.isEnabled = true
                    reviseButton.isEnabled = true
                    return@launch
                }
                // The name is trimmed, so "  Gudang  " is sent as "Gudang" and a name of only
                // spaces counts as blank and is rejected.
                val pocName = if (preview.clientKind == "poc") {
                    deviceNameInput.text.toString().trim()
                } else ""
                if (preview.clientKind == "poc" && pocName.isBlank()) {
                    statusText.text = "Nama unik POC wajib diisi."
                    submitButton.isEnabled = true
                    reviseButton.isEnabled = true
                    return@launch
                }
                // POC approvals pass the entered name; other kinds use the overload without a
                // name.
                when (val approved = if (preview.clientKind == "poc") {
                    auth.approveNumberCode(preview, pocName)
                } else {
                    auth.approveNumberCode(preview)
                }) {
                    is ApiResult.Error -> {
                        statusText.text = approved.message
                        submitButton.isEnabled = true
                        reviseButton.isEnabled = true
                    }
                    is ApiResult.Success -> {
                        Toast.makeText(
                            activity,
                            "Subakun disetujui. Tunggu POC menyelesaikan login.",
                            Toast.LENGTH_LONG
                        ).show()
                        dialog.dismiss()
                    }
                }
            }
        }

        cancelButton.setOnClickListener { dialog.dismiss() }
        // Cancels an in-flight inspect or approve coroutine; unlike the login dialog, no request
        // is sent to the server on close.
        dialog.setOnDismissListener {
            disposeOnCancel?.dispose()
            currentJob?.cancel()
        }
    }

    /**
     * Lists POC devices linked to the account, with per-row rename and revoke; unlike the other
     * two dialogs it does not close when the scope ends.
     */
    fun showLinkedPocDevices(
        activity: Activity,
        auth: AuthViewModel,
        scope: CoroutineScope,
        configure: AlertDialog.() -> Unit = {}
    ) {
        val content = column(activity)
        val statusText = activity.label("Memuat perangkat…", 15f)
        val devicesList = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        val refreshButton = activity.button("Muat ulang")
        val closeButton = activity.button("Tutup")

        content.apply {
            addView(activity.label("Perangkat POC tertaut", 22f))
            addView(activity.label("Lihat koneksi dan cabut akses perangkat yang tidak lagi digunakan."))
            addView(statusText)
            addView(devicesList)
            addView(refreshButton)
            addView(closeButton)
        }

        val dialog = dialog(activity, content, configure)

        // Rebuilds the whole list on every call; refresh is disabled while loading and re-enabled
        // after either outcome.
        fun loadDevices() {
            refreshButton.isEnabled = false
            statusText.text = "Memuat perangkat…"
            scope.launch {
                when (val result = auth.linkedPocDevices()) {
                    is ApiResult.Error -> {
                        statusText.text = result.message
                        devicesList.removeAllViews()
                    }
                    is ApiResult.Success -> {
                        devicesList.removeAllViews()
                        val devices = result.data
                        // The count is shown over a fixed denominator of 5.
                        statusText.text = "${devices.size}/5 perangkat tertaut"
                        if (devices.isEmpty()) {
                            devicesList.addView(
                                activity.label("Belum ada perangkat POC yang ditautkan.")
                            )
                        }
                        devices.forEach { device ->
                            val row = LinearLayout(activity).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER_VERTICAL
                                setPadding(activity.dp(4), activity.dp(5), activity.dp(4), activity.dp(5))
                            }
                            val details = TextView(activity).apply {
                                // Channel is zero-padded to three digits, so 7 shows as "007"; a
                                // blank last-used time shows as "belum ada".
                                text = "${device.name}\n${
                                    if (device.online) {
                                        "Online · channel ${device.channel.toString().padStart(3, '0')}"
                                    } else "Offline"
                                } · terakhir aktif ${device.lastUsedAt.ifBlank { "belum ada" }}"
                                setTextColor(Color.WHITE)
                                textSize = 14f
                                // Zero width with weight 1 gives the details whatever width
                                // remains beside the two 72 dp buttons.
                                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                            }
                            val renameButton = Button(activity).apply {
                                text = "Nama"
                                isAllCaps = false
                                setOnClickListener {
                                    val nameInput = EditText(activity).apply {
                                        setSingleLine(true)
                                        filters = arrayOf(InputFilter.LengthFilter(40))
                                        setText(device.name)
                                    }
                                    val nameDialog = AlertDialog.Builder(activity)
                                        .setTitle("Nama subakun POC")
                                        .setView(nameInput)
                                        .setNegativeButton("Batal", null)
                                        .setPositiveButton("Simpan", null)
                                        .create()
                                    // Own click handler so the dialog stays open on invalid input
                                    nameDialog.setOnShowListener {
                                        // getButton returns the button only once the dialog is
                                        // shown, so the listener is attached in the show callback;
                                        // it replaces the default handler, which would close the
                                        // dialog.
                                        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                                            val nextName = nameInput.text.toString().trim()
                                            // Checked after trimming, so " ab " becomes "ab" and
                                            // is rejected with the dialog left open.
                                            if (nextName.length < 3) {
                                                nameInput.error = "Minimal 3 karakter"
                                                return@setOnClickListener
                                            }
                                            // Save stays disabled during the request and comes
                                            // back only on error; success closes this dialog and
                                            // reloads the list.
                                            nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                                            scope.launch {
                                                when (val renamed = auth.renameLinkedPocDevice(device.id, nextName)) {
                                                    is ApiResult.Error -> {
                                                        nameInput.error = renamed.message
                                                        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                                                    }
                                                    is ApiResult.Success -> {
                                                        nameDialog.dismiss()
                                                        Toast.makeText(
                                                            activity,
                                                            "Nama disimpan. POC dapat ON kembali.",
                                                            Toast.LENGTH_LONG
                                                        ).show()
                                                        loadDevices()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    nameDialog.show()
                                }
                            }
                            val revokeButton = Button(activity).apply {
                                text = "Lepas"
                                isAllCaps = false
                                minimumHeight = activity.dp(44)
                                setOnClickListener {
                                    // Asks for confirmation before revoking; Batal only closes the
                                    // prompt.
                                    AlertDialog.Builder(activity)
                                        .setTitle("Lepas ${device.name}?")
                                        .setMessage(
                                            "Perangkat ini akan dikeluarkan dan perlu ditautkan ulang untuk masuk kembali."
                                        )
                                        .setNegativeButton("Batal", null)
                                        .setPositiveButton("Lepas") { _, _ ->
                                            isEnabled = false
                                            // isEnabled resolves to this row's revoke button
                                            // through the apply receiver, so it is disabled during
                                            // the request and re-enabled only on error.
                                            scope.launch {
                                                when (val revoked = auth.revokeLinkedPocDevice(device.id)) {
                                                    is ApiResult.Error -> {
                                                        Toast.makeText(
                                                            activity,
                                                            revoked.message,
                                                            Toast.LENGTH_LONG
                                                        ).show()
                                                        isEnabled = true
                                                    }
                                                    is ApiResult.Success -> {
                                                        Toast.makeText(
                                                            activity,
                                                            "Akses ${device.name} dicabut",
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                        // A reload rebuilds all rows, so the revoked device
                                                        // drops out of the list.
                                                        loadDevices()
                                                    }
                                                }
                                            }
                                        }
                                        .show()
                                }
                            }
                            row.addView(details)
                            row.addView(
                                renameButton,
                                LinearLayout.LayoutParams(activity.dp(72), WRAP_CONTENT)
                            )
                            row.addView(
                                revokeButton,
                                LinearLayout.LayoutParams(activity.dp(72), WRAP_CONTENT)
                            )
                            devicesList.addView(row)
                        }
                    }
                }
                // Runs after both outcomes, so a failed load can be retried.
                refreshButton.isEnabled = true
            }
        }

        refreshButton.setOnClickListener { loadDevices() }
        closeButton.setOnClickListener { dialog.dismiss() }
        // Devices load as soon as the dialog opens.
        loadDevices()
    }
}
