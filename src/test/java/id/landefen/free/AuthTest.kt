/*
 * Drives MainActivity under Robolectric through sign-in, registration, e-mail verification,
 * session restore, refresh failure, revocation and logout, and checks both the dialogs shown and
 * the auth view model's state. Each test builds its own activity with start(), after setUp has
 * reset Server and cleared PttManager._authExpired. Dialog inputs are found by hint through the
 * recursive field() helper and buttons by their text, so a changed hint or label breaks these
 * lookups. Server.stub calls set server-side conditions, such as an expired access token, a
 * failing refresh path or a revoked session, before the app is made to react to them.
 */
package id.landefen.free

import android.Manifest
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import id.landefen.free.data.PttManager
import id.landefen.free.data.SessionRefreshCoordinator
import id.landefen.free.data.UserDataStore
import id.landefen.free.data.expireAuthSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @Before
    fun setUp() {
        // Runs before every test; PttManager is reached statically, so its expiry flag would
        // otherwise carry one test's expired session into the next.
        Server.reset()
        PttManager._authExpired.value = false
    }

    /**
     * setup() drives the activity through create, start and resume; each call yields a new
     * instance.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun View.field(hint: String): EditText = when {
        this is EditText && this.hint == hint -> this
        // Depth-first search: a leaf that is not the wanted EditText throws through error(), and
        // runCatching turns that into null so firstNotNullOf skips the branch. A group with no
        // match throws NoSuchElementException, which the caller one level up absorbs the same way,
        // so only the outermost call fails when the field is absent.
        this is android.view.ViewGroup -> (0 until childCount).firstNotNullOf { runCatching { getChildAt(it).field(hint) }.getOrNull() }
        else -> error("no field $hint")
    }

    /**
     * Whatever dialog was shown most recently; opening a new dialog changes what this returns,
     * which tests use to detect a follow-up dialog.
     */
    private fun shownDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.root() = window!!.decorView
    /**
     * The !! fails the test at once when no view in the dialog shows that text.
     */
    private fun AlertDialog.click(text: String) = root().withText(text)!!.performClick()

    /** Types the e-mail, waits for the password step, then signs in. */
    private fun login(activity: MainActivity, email: String, password: String = "rahasia123") {
        val dialog = activity.loginDialog!!
        dialog.root().field("Email").setText(email)
        // The first click submits only the e-mail; the password field becomes visible only after
        // that step is answered, so it must not be filled before the wait.
        activity.loginButton!!.performClick()
        waitUntil { dialog.root().field("Kata sandi").visibility == View.VISIBLE }
        dialog.root().field("Kata sandi").setText(password)
        activity.loginButton!!.performClick()
    }

    @Test
    fun loginClosesDialogAndAutoStartsRadio() {
        // Permission and the auto_start_radio preference are set before the activity starts, so
        // the power switch is expected on after login with no user action.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        UserDataStore(RuntimeEnvironment.getApplication()).put("auto_start_radio", true)
        val activity = start()
        val dialog = activity.loginDialog!!
        login(activity, "andi@example.com")
        waitUntil { !dialog.isShowing }
        assertEquals("Andi Wijaya", activity.authViewModel.loggedInUser.value)
        assertTrue(activity.binding.swPower.isChecked)
        // The header updates separately from the dialog closing, hence its own wait.
        waitUntil { activity.binding.tvHeader.text == "Andi Wijaya" }
    }

    @Test
    fun loginRepliesThatKeepTheUserOut() {
        val activity = start()
        val dialog = activity.loginDialog!!
        // Failures are walked in order: malformed address, unregistered address, wrong password,
        // then an account for which a second dialog with an appeal field appears.
        dialog.root().field("Email").setText("andi.example.com")
        activity.loginButton!!.performClick()
        waitUntil { dialog.root().withText("Email tidak valid.") != null }
        dialog.root().field("Email").setText("nobody@example.com")
        activity.loginButton!!.performClick()
        waitUntil { dialog.root().withText("Email belum terdaftar. Pilih Daftar untuk membuat akun.") != null }

        dialog.root().field("Email").setText("andi@example.com")
        login(activity, "andi@example.com", "salah")
        // A wrong password is reported by toast, and the login dialog stays open for another try.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Kata sandi salah." }
        assertTrue(dialog.isShowing)

        login(activity, "citra@example.com")
        // The latest dialog changing away from the login dialog means the appeal dialog is now
        // shown.
        waitUntil { shownDialog() != dialog }
        val appeal = shownDialog()
        appeal.root().field("Alasan banding").setText("Saya tidak melanggar aturan.")
        appeal.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Banding terkirim. Tunggu peninjauan admin." }
        // After the appeal the user is still signed out, so the login button keeps its sign-in
        // label.
        assertEquals("Masuk", activity.loginButton!!.text.toString())
    }

    @Test
    fun unverifiedLoginResendsAndClosesOnceVerified() {
        val activity = start()
        login(activity, "budi@example.com")
        // This account is unverified, so login opens verifyEmailDialog instead of closing the
        // login dialog.
        waitUntil { activity.verifyEmailDialog != null }
        val verify = activity.verifyEmailDialog!!
        verify.click("Kirim ulang email verifikasi")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Email verifikasi dikirim ulang ke budi@example.com." }

        // A verification token for the account is fetched from Server and sent to the verify
        // endpoint; the next login then succeeds and the verification dialog closes.
        val token = Server.stub("verification-token", "email" to "budi@example.com").getString("token")
        Server.call("GET", "/api/auth/verify?token=$token")
        login(activity, "budi@example.com")
        waitUntil { !verify.isShowing }
        assertEquals("Budi", activity.authViewModel.loggedInUser.value)
    }

    @Test
    fun registerLogsInAndErrorsKeepTheDialog() {
        val activity = start()
        // The register button on the login dialog opens the registration dialog, which becomes the
        // latest dialog.
        activity.loginDialog!!.click("Daftar")
        val register = shownDialog()
        register.root().field("Nama").setText("Eka")
        register.root().field("Email").setText("andi@example.com")
        register.root().field("Kata sandi (min. 6 karakter)").setText("rahasia123")
        register.click("Daftar")
        // An already registered address shows an inline error while the dialog stays open with its
        // button enabled for a retry.
        waitUntil { register.root().withText("Email sudah terdaftar.")?.visibility == View.VISIBLE }
        assertTrue(register.isShowing && register.root().withText("Daftar")!!.isEnabled)

        register.root().field("Email").setText("eka@example.com")
        register.click("Daftar")
        // Checked right after the click, before any wait: no view shows the button's label any
        // more.
        assertNull(register.root().withText("Daftar"))
        waitUntil { !register.isShowing && activity.loginDialog == null }
        assertEquals("Eka", activity.authViewModel.loggedInUser.value)
        // A freshly registered account is not yet verified.
        assertFalse(activity.authViewModel.isVerified.value)
        // The session ends while a profile sync is on its way.
        val sync = activity.authViewModel.syncUserProfile()
        // The session expires while the profile sync job is in flight; the job is expected to
        // complete rather than hang, and the login dialog and the logged-out header to return.
        runBlocking { expireAuthSession() }
        waitUntil { sync.isCompleted && activity.loginDialog?.isShowing == true }
        assertEquals("Belum masuk", activity.binding.tvHeader.text.toString())
    }

    @Test
    fun sessionSurvivesRestartAndRefreshesWhenExpired() {
        val first = start()
        login(first, "andi@example.com")
        waitUntil { first.authViewModel.userProfile.value != null }
        // Only the activity ends; the tokens stay in PttManager.store, which the second activity
        // reads when it starts.
        first.finish()

        val store = PttManager.store
        val oldAccess = store.getAccessToken()
        // Expiring the access token server-side before the restart forces a refresh: no login
        // dialog appears, the profile loads and the stored access token changes.
        Server.stub("expire-access", "email" to "andi@example.com")
        val second = start()
        assertNull(second.loginDialog)
        waitUntil { second.authViewModel.userProfile.value?.email == "andi@example.com" }
        assertNotEquals(oldAccess, PttManager.store.getAccessToken())
        assertTrue(second.authViewModel.isVerified.value)
    }

    @Test
    fun revokedSessionReturnsToLoginAndLostNetworkIsTransient() {
        val activity = start()
        login(activity, "andi@example.com")
        waitUntil { activity.authViewModel.userProfile.value != null }

        // With the refresh path failing, the coordinator is expected to return Transient, so a
        // lost network does not end the session; Server.reset removes the failure afterwards.
        Server.stub("fail", "path" to "/api/refresh")
        val lost = runBlocking { SessionRefreshCoordinator.refresh(PttManager.store) }
        assertTrue(lost is SessionRefreshCoordinator.Outcome.Transient)
        Server.reset()

        // After Server.reset the user signs in again through an explicitly reopened login dialog.
        login(activity.also { it.showLoginDialog() }, "andi@example.com")
        waitUntil { activity.loginDialog == null && activity.authViewModel.userProfile.value != null }
        // Unlike the transient failure, a SESSION_REVOKED answer must clear the user and the
        // stored refresh token and reopen login.
        Server.stub("revoke", "email" to "andi@example.com", "code" to "SESSION_REVOKED")
        activity.authViewModel.syncUserProfile()
        waitUntil { activity.loginDialog?.isShowing == true }
        assertNull(activity.authViewModel.loggedInUser.value)
        assertNull(PttManager.store.getRefreshToken())
    }

    @Test
    fun logoutFromProfileClearsTheSession() {
        val activity = start()
        login(activity, "andi@example.com")
        waitUntil { activity.loginDialog == null }
        // The logout label's click listener sits on its parent row, so the next line clicks the
        // parent.
        activity.binding.btnProfile.performClick()
        (shownDialog().root().withText("Keluar")!!.parent as View).performClick()
        waitUntil { activity.authViewModel.loggedInUser.value == null }
        assertTrue(activity.loginDialog!!.isShowing)
        assertNull(PttManager.store.getAccessToken())
        // Logging out also removes the access token and turns the radio switch off.
        assertFalse(activity.binding.swPower.isChecked)
    }
}
