/*
 * Builds the account dialogs for MainActivity: login, registration, email verification and ban
 * appeal. All of them go through its authViewModel. Small helpers make a padded vertical form,
 * single-line inputs, plain notes and buttons, and each dialog stacks these in order. The login
 * and verify dialogs record themselves in activity fields and clear those fields on dismiss only
 * while they are still the recorded one. collectAuthExpired reacts to an expired session by
 * turning the radio off, dropping the session and reopening login when no login dialog is tracked.
 */
package id.landefen.free

import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.AuthState
import id.landefen.free.data.PttManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Padding is given in dp and converted to pixels. Children are added in argument order, which is
 * their top-to-bottom order on screen.
 */
internal fun MainActivity.form(vararg views: View) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(4))
    views.forEach { addView(it) }
}

/**
 * Plain text input is the default. setSingleLine keeps Enter from adding new lines.
 */
private fun MainActivity.field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
    this.hint = hint
    inputType = type
    setSingleLine(true)
}

internal fun MainActivity.note(text: String = "", color: Int = Color.DKGRAY) = TextView(this).apply {
    this.text = text
    setTextColor(color)
}

/**
 * isAllCaps is turned off so the label keeps its case as written.
 */
internal fun MainActivity.action(text: String) = Button(this).apply { this.text = text; isAllCaps = false }

/** E-mail first; the password field appears once the server knows the address. */
fun MainActivity.showLoginDialog() {
    // Only one login dialog is kept. An older one is dismissed, and its dismiss listener's
    // identity check leaves the fields set below for this new dialog untouched.
    loginDialog?.dismiss()
    val email = field("Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    val password = field("Kata sandi", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        .apply { visibility = View.GONE }
    val status = note()
    val submit = action("Masuk")
    val register = action("Daftar")
    val byCode = action("Login dengan kode angka")
    val dialog = AlertDialog.Builder(this).setTitle("Masuk")
        .setView(form(email, password, status, submit, register, byCode))
        .setCancelable(false)
        .create()
    loginDialog = dialog
    loginButton = submit
    // Submit has two steps. While the password field is hidden, a click only checks the address.
    // Once the field is visible, the next click logs in.
    submit.setOnClickListener {
        val address = email.text.toString().trim()
        if (address.isBlank()) { status.text = "Isi email terlebih dahulu."; return@setOnClickListener }
        // The button stays disabled while a request runs, so a second tap cannot start another
        // request in parallel.
        submit.isEnabled = false
        submit.text = "Memproses…"
        lifecycleScope.launch {
            if (password.visibility != View.VISIBLE) {
                // If checkEmail returns true, the password field appears and the status is
                // cleared. Otherwise the status shows the message of an AuthState.Error, or a
                // default text when the state is not an error.
                status.text = if (authViewModel.checkEmail(address)) {
                    password.visibility = View.VISIBLE
                    password.requestFocus()
                    ""
                } else (authViewModel.authState.value as? AuthState.Error)?.message
                    ?: "Email belum terdaftar. Pilih Daftar untuk membuat akun."
            } else {
                // join waits for the login job to finish, so the button is restored only after the
                // attempt ends.
                authViewModel.login(address, password.text.toString()).join()
            }
            // If the dialog was dismissed while the request ran, its button is left as it is.
            if (dialog.isShowing) { submit.isEnabled = true; submit.text = "Masuk" }
        }
    }
    // Whatever email has been typed so far is carried over into the registration form.
    register.setOnClickListener { showRegisterDialog(email.text.toString()) }
    byCode.setOnClickListener { DeviceCodeDialogs.showLogin(this, authViewModel, lifecycleScope) }
    // The fields are cleared only if this dialog is still the recorded one. Dismissing an old
    // dialog after a new one opened therefore keeps the new one tracked.
    dialog.setOnDismissListener { if (loginDialog === dialog) { loginDialog = null; loginButton = null } }
    dialog.show()
}

fun MainActivity.showRegisterDialog(prefillEmail: String = "") {
    val name = field("Nama", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    val email = field("Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).apply { setText(prefillEmail) }
    val password = field("Kata sandi (min. 6 karakter)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    val error = note(color = Color.parseColor("#D32F2F")).apply { visibility = View.GONE }
    val submit = action("Daftar")
    val dialog = AlertDialog.Builder(this).setTitle("Daftar akun")
        .setView(form(name, email, password, error, submit))
        .create()
    // The mutable box lets the click listener replace the job and the dismiss listener cancel
    // whichever job is current.
    val job = Ref.ObjectRef<Job?>()
    submit.setOnClickListener {
        error.visibility = View.GONE
        submit.isEnabled = false
        submit.text = "Mendaftar…"
        // Each submit cancels the previous request's collector before starting a new one, so only
        // one collector reads authState at a time.
        job.element?.cancel()
        // The collector acts only on this request's answer, not on an error left from the last one.
        authViewModel.resetState()
        job.element = lifecycleScope.launch {
            authViewModel.authState.collect(RegisterAuthStateCollector(Ref.BooleanRef(), dialog, job, error, submit))
        }
        // register is called only after the collector has been launched, so the collector is
        // already listening when this request's state arrives.
        authViewModel.register(name.text.toString(), email.text.toString(), password.text.toString())
    }
    dialog.setOnDismissListener { job.element?.cancel() }
    dialog.show()
}

fun MainActivity.showVerifyDialog() {
    verifyEmailDialog?.dismiss()
    val resend = action("Kirim ulang email verifikasi")
    val dialog = AlertDialog.Builder(this).setTitle("Verifikasi email")
        .setView(form(note("Akun ${authViewModel.pendingEmail} belum diverifikasi. Buka tautan di email, lalu masuk lagi."), resend))
        .setNegativeButton("Tutup", null)
        .create()
    resend.setOnClickListener {
        // The button stays disabled for the rest of this dialog's life, so resend can be sent only
        // once per dialog.
        resend.isEnabled = false
        authViewModel.resendVerification()
    }
    verifyEmailDialog = dialog
    dialog.setOnDismissListener { if (verifyEmailDialog === dialog) verifyEmailDialog = null }
    dialog.show()
}

fun MainActivity.showAppealDialog(email: String, message: String, appealStatus: String) {
    // With status "pending", the reason field and the send button are hidden and the message gains
    // a note that the appeal is under review. Any other status lets the user submit a reason
    // through sendAppeal.
    val pending = appealStatus == "pending"
    val reason = field("Alasan banding").apply { visibility = if (pending) View.GONE else View.VISIBLE }
    val info = note(if (pending) "$message\nBanding sedang ditinjau admin." else message)
    val builder = AlertDialog.Builder(this).setTitle("Akun diblokir")
        .setView(form(info, reason))
        .setNegativeButton("Tutup", null)
    if (!pending) builder.setPositiveButton("Kirim banding") { _, _ -> authViewModel.sendAppeal(email, reason.text.toString()) }
    builder.show()
}

/** A session that can no longer be refreshed drops the user back to the login dialog. */
internal suspend fun MainActivity.collectAuthExpired() {
    // Emissions of false are ignored. On true, the steps run in order: the radio is powered off,
    // the toggle is unchecked, the session is dropped, and then login is offered.
    PttManager.authExpired.collect { expired ->
        if (!expired) return@collect
        powerOff()
        setToggleChecked(false)
        authViewModel.dropSession()
        // If a login dialog is already tracked, no new one opens, so repeated expiry events do not
        // stack dialogs.
        if (loginDialog == null) showLoginDialog()
    }
}
