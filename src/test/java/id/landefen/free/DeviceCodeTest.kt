/*
 * Exercises sign-in and device linking by six-digit code: either the app shows a code for another
 * device to approve, or, when signed in, it approves a code shown by a POC device. The other
 * device is played by service(), which posts to the device-code endpoints with "service.example"
 * as its last argument and, by default, the lazily fetched access token of an already signed-in
 * account. linkPoc chains create, inspect, approve and poll so a test can start with a POC already
 * linked. The last test calls DeviceCodeApi directly and feeds it prepared replies to check how it
 * validates fields, clamps timings and maps status codes.
 */
package id.landefen.free

import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import id.landefen.free.data.DeviceInfo
import id.landefen.free.net.ApiResult
import id.landefen.free.net.DeviceCodeApi
import id.landefen.free.net.DeviceCodeChallenge
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceCodeTest {
    /**
     * Fetched on first use only, so a test that calls Server.reset first gets a token issued after
     * the reset.
     */
    private val andi by lazy {
        Server.call("POST", "/api/auth/login", JSONObject(mapOf("email" to "andi@example.com", "password" to "rahasia123"))).getString("access_token")
    }

    /** The other device: service.example calls with andi's token where they need one. */
    private fun service(path: String, vararg fields: Pair<String, Any?>, token: String? = andi) =
        Server.call("POST", "/api/auth/device-code/$path", JSONObject(fields.toMap()), token, "service.example")

    /**
     * With loggedIn false the wait condition holds at once; with true it blocks until the view
     * model has a user name.
     */
    private fun start(loggedIn: Boolean): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (loggedIn) activity.authViewModel.login("andi@example.com", "rahasia123")
        waitUntil { !loggedIn || activity.authViewModel.loggedInUser.value != null }
        return activity
    }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.find(text: String) = window!!.decorView.withText(text)!!
    private fun AlertDialog.click(text: String) = find(text).performClick()
    /**
     * Tests pick children of this layout by index, so reordering a dialog's views breaks them.
     */
    private fun AlertDialog.content(text: String) = find(text).parent as LinearLayout
    /**
     * Opens the profile dialog, then clicks the row holding the given title.
     */
    private fun MainActivity.profileRow(title: String) = binding.btnProfile.performClick().also { latest().content(title).performClick() }

    /** A POC logged in by the test through create, inspect, approve and poll; gives its access token. */
    private fun linkPoc(name: String): String {
        // create and poll go without a token; inspect and approve use the account token, and poll
        // identifies the device by the device_token from create.
        val created = service("create", "client_kind" to "poc", "device_label" to "POC X", token = null)
        val preview = service("inspect", "code" to created.getString("code"))
        service("approve", "code" to preview.getString("code"), "request_id" to preview.getString("request_id"), "device_name" to name)
        return service("poll", "device_token" to created.getString("device_token"), token = null).getString("access_token")
    }

    @Test
    fun logsInWithCodeApprovedOnAnotherDevice() {
        Server.reset()
        val activity = start(loggedIn = false)
        val loginDialog = latest()
        // Each call clicks the code-login button on the original login dialog and returns the
        // dialog it opens.
        fun open() = loginDialog.click("Login dengan kode angka").let { latest() }
        // Waits for the three-digits, space, three-digits form, then strips the space so the code
        // can be sent to inspect as six digits, e.g. "123 456" becomes "123456".
        fun TextView.code(): String { waitUntil { text.matches(Regex("\\d{3} \\d{3}")) }; return text.toString().replace(" ", "") }
        // A code withdrawn by going back or by expiring is expected to answer CODE_NOT_FOUND on
        // inspect.
        fun cancelled(code: String) = waitUntil { service("inspect", "code" to code).optString("code") == "CODE_NOT_FOUND" }

        val first = open()
        val firstCode = (first.content("Kembali").getChildAt(1) as TextView).code()
        first.click("Kembali")
        cancelled(firstCode)
        val dialog = open()
        // Child 1 of the dialog content is the code text and child 5 the status line.
        val (codeText, status) = listOf(1, 5).map { dialog.content("Kembali").getChildAt(it) as TextView }
        val expired = codeText.code()
        // 301 seconds on the main looper passes the 300-second lifetime that create reports in
        // deviceCodeApiRules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301))
        waitUntil { status.text == "Kode kedaluwarsa. Buat kode baru." }
        // The new code replaces the old one in the same view, and the expired code must then be
        // withdrawn on the server.
        dialog.click("Buat kode baru")
        val code = codeText.code()
        cancelled(expired)

        val preview = service("inspect", "code" to code)
        // The created request carries client kind "android" and the device's brand and model as
        // its label.
        assertEquals("android ${Build.BRAND} ${Build.MODEL}", "${preview.getString("client_kind")} ${preview.getString("device_label")}")
        service("approve", "code" to code, "request_id" to preview.getString("request_id"))
        // Three seconds matches the poll interval of 3 returned by create, giving the app the
        // chance to poll after approval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { activity.authViewModel.userProfile.value != null }
        assertEquals("Andi Wijaya", activity.authViewModel.loggedInUser.value)
        assertFalse(dialog.isShowing || loginDialog.isShowing)
    }

    @Test
    fun linksPocWithUniqueName() {
        Server.reset()
        // A POC already linked under this name makes the later name clash possible.
        linkPoc("POC Gudang")
        val created = service("create", "client_kind" to "poc", "device_label" to "POC Y", token = null)
        start(loggedIn = true).profileRow("Hubungkan perangkat")
        val dialog = latest()
        val content = dialog.content("Periksa kode")
        val (codeInput, nameInput, status) = listOf(2, 3, 4).map { content.getChildAt(it) as TextView }
        // Five digits are refused by the dialog itself: the status is set at once with no wait.
        codeInput.text = created.getString("code").take(5)
        dialog.click("Periksa kode")
        assertEquals("Masukkan enam angka.", status.text.toString())
        codeInput.text = created.getString("code")
        dialog.click("Periksa kode")
        // The name field appears only after the code has been inspected successfully.
        waitUntil { nameInput.visibility == View.VISIBLE }
        nameInput.text = "  "
        dialog.click("Hubungkan")
        waitUntil { status.text == "Nama unik POC wajib diisi." }
        // A lower-case copy of an existing name is still expected to clash, so the name check
        // ignores case.
        nameInput.text = "poc gudang"
        dialog.click("Hubungkan")
        waitUntil { status.text == "Nama POC sudah dipakai di akun ini." }
        nameInput.text = "POC Depan"
        dialog.click("Hubungkan")
        waitUntil { !dialog.isShowing }
        assertEquals("Subakun disetujui. Tunggu POC menyelesaikan login.", ShadowToast.getTextOfLatestToast())
        // Polling as the POC after approval yields a token whose profile belongs to the approving
        // account.
        val poc = service("poll", "device_token" to created.getString("device_token"), token = null).getString("access_token")
        assertEquals("andi", Server.call("GET", "/api/profile", token = poc).getString("username"))
    }

    @Test
    fun listsRenamesAndRevokesLinkedPoc() {
        Server.reset()
        val poc = linkPoc("POC Gudang")
        // Reports the linked POC online on channel 7, which the row shows padded to three digits
        // as 007.
        Server.stub("poc-channel", "token" to poc, "channel" to 7)
        start(loggedIn = true).profileRow("Perangkat POC tertaut")
        val content = latest().content("Muat ulang")
        // A lambda so each call reads the current child views instead of a row captured before the
        // list updates.
        val row = { (content.getChildAt(3) as LinearLayout).getChildAt(0) as LinearLayout }
        // Child 2 of the content is the count line and child 3 the container of rows.
        waitUntil { (content.getChildAt(2) as TextView).text == "1/5 perangkat tertaut" }
        assertTrue((row().getChildAt(0) as TextView).text.startsWith("POC Gudang\nOnline · channel 007 · terakhir aktif 20"))

        row().getChildAt(1).performClick()
        val rename = latest()
        val input = rename.find("POC Gudang") as EditText
        // Idling lets the rename dialog finish showing before its input is edited.
        shadowOf(Looper.getMainLooper()).idle()
        input.setText("ab")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Fewer than three characters are refused on the field itself, and the dialog stays open.
        assertEquals("Minimal 3 karakter", input.error)
        input.setText("POC Lantai 2")
        // The access token expires just before the valid rename, so that rename only lands after a
        // token refresh.
        Server.stub("expire-access", "email" to "andi@example.com")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { (row().getChildAt(0) as TextView).text.startsWith("POC Lantai 2\n") }

        // Child 2 of a row is the revoke control; the confirmation dialog it opens is then
        // accepted.
        row().getChildAt(2).performClick()
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { (content.getChildAt(2) as TextView).text == "0/5 perangkat tertaut" }
        assertEquals("Akses POC Lantai 2 dicabut", ShadowToast.getTextOfLatestToast())
        // The POC's own token is rejected after the revoke.
        assertEquals("SESSION_REVOKED", Server.call("GET", "/api/profile", token = poc).getString("code"))
    }

    @Test
    fun deviceCodeApiRules() = runBlocking {
        Server.reset()
        // A suspend lambda so next() can rerun create after each prepared reply.
        val create = suspend { DeviceCodeApi.create(DeviceInfo("a1", "Brand", "Model"), "android") }
        val challenge = (create() as ApiResult.Success).data
        // A real create gives a 6-digit code, a 64-character device token, 300 seconds to expire
        // and a 3-second poll interval.
        assertEquals(listOf(6, 64, 300, 3), with(challenge) { listOf(code.length, deviceToken.length, expiresIn, interval) })
        // Success with null data means not yet approved.
        assertEquals(ApiResult.Success(null), DeviceCodeApi.poll(challenge.deviceToken)) // 202 while waiting
        service("approve", "code" to challenge.code, "request_id" to service("inspect", "code" to challenge.code).getString("request_id"))
        assertEquals("andi", (DeviceCodeApi.poll(challenge.deviceToken) as ApiResult.Success).data!!.username) // 200 once approved
        // A third poll after the successful one gets 404, so a device token is spent once it
        // yields a session.
        assertEquals(ApiResult.Error("Kode tidak ditemukan.", statusCode = 404), DeviceCodeApi.poll(challenge.deviceToken))

        // Answers a test sets as the stand-in's next reply.
        suspend fun next(status: Int, body: String, call: suspend () -> ApiResult<*> = create): ApiResult<*> {
            // Sets the reply Server gives to the next call, which is then made through call.
            Server.stub("device-code-next", "status" to status, "body" to body)
            return call()
        }
        // 64 characters passes the device token length check; "short" below does not.
        val t = "t".repeat(64)
        // expires_in 900 comes back as 300 and interval 1 as 3, so both are held within limits.
        assertEquals(ApiResult.Success(DeviceCodeChallenge("123456", t, 300, 3)), next(200, """{"code":"123456","device_token":"$t","expires_in":900,"interval":1}"""))
        // expires_in 0 is raised to 1, and a missing interval becomes 3.
        assertEquals(ApiResult.Success(DeviceCodeChallenge("123456", t, 1, 3)), next(200, """{"code":"123456","device_token":"$t","expires_in":0}"""))
        val invalid = ApiResult.Error("Kode dari server tidak valid.")
        // A five-digit code, like a short device token below, is refused as an invalid code.
        assertEquals(invalid, next(200, """{"code":"12345","device_token":"$t"}"""))
        assertEquals(invalid, next(200, """{"code":"123456","device_token":"short"}"""))
        // An empty 200 body to poll lacks the session fields and gets its own error text.
        assertEquals(ApiResult.Error("Sesi dari server tidak valid."), next(200, "{}") { DeviceCodeApi.poll(t) })
        val generic = "Terjadi kesalahan pada server."
        // 429 keeps the server's error text and sets isRateLimited; 402 is also marked rate
        // limited but, with no error field, falls back to the generic text.
        assertEquals(ApiResult.Error("Terlalu sering.", isRateLimited = true, statusCode = 429), next(429, """{"error":"Terlalu sering."}"""))
        assertEquals(ApiResult.Error(generic, isRateLimited = true, statusCode = 402), next(402, "{}"))
        // A 502 with an HTML body sets isServerError; an unparseable 200 body gives the generic
        // text with status 200.
        assertEquals(ApiResult.Error(generic, isServerError = true, statusCode = 502), next(502, "<html>Bad Gateway</html>"))
        assertEquals(ApiResult.Error(generic, statusCode = 200), next(200, "<html></html>"))
    }
}
