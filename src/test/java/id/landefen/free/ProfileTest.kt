/*
 * Tests the profile dialog: its account rows, avatar loading, edits to name, bio and custom ID,
 * and announcements shown after login. loginAndOpenProfile() builds the activity and logs in.
 * openProfile() waits for userProfile, opens the dialog, keeps it in profile and waits until the
 * Email row is filled. Rows are found by their title text, whose parent holds a TextView tagged
 * "subtitle". edit() saves through a row's prompt dialog and waits for a status line. Server.stub
 * changes server-side data between steps, and restartAndOpenProfile() builds a new activity
 * without calling login, then reads the profile again.
 */
package id.landefen.free

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import id.landefen.free.data.PttManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var activity: MainActivity
    private lateinit var profile: AlertDialog
    /**
     * Cast on each read; valid only after the click that opened the wanted dialog.
     */
    private val latest get() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.find(text: String) = window!!.decorView.withText(text)
    private fun row(title: String) = profile.find(title)!!.parent as View
    /**
     * The subtitle is found by its "subtitle" tag inside the row, not by its position.
     */
    private fun subtitle(title: String) = row(title).findViewWithTag<TextView>("subtitle").text.toString()
    /**
     * The avatar is taken to be the first child of the container that holds the rows.
     */
    private val avatar get() = (row("Nama").parent as ViewGroup).getChildAt(0) as ImageView

    /**
     * Depth-first search for the first EditText, starting with the view itself.
     */
    private fun View.input(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).input() } }

    private fun loginAndOpenProfile() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.authViewModel.login("andi@example.com", "rahasia123")
        openProfile()
    }

    /** A started app reads the profile again. */
    private fun restartAndOpenProfile() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openProfile()
    }

    private fun openProfile() {
        waitUntil { activity.authViewModel.userProfile.value != null }
        activity.binding.btnProfile.performClick()
        profile = latest
        waitUntil { subtitle("Email") == "andi@example.com" }
    }

    /** Types into the row's input dialog, saves, and waits for the profile's status line. */
    private fun edit(title: String, text: String, status: String) {
        row(title).performClick()
        val prompt = latest
        prompt.window!!.decorView.input()!!.setText(text)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the status text to be present and VISIBLE, so an earlier message that is gone
        // does not count.
        waitUntil { profile.find(status)?.visibility == View.VISIBLE }
    }

    @Test
    fun profileShowsTheAccountAndItsPhotoOrThePlaceholder() {
        Server.reset()
        // Points the avatar at a file the image download fails on, so the placeholder must stay.
        Server.stub("avatar", "email" to "andi@example.com", "avatar_path" to "rusak.png")
        loginAndOpenProfile()
        assertEquals("Halo, saya Andi.", subtitle("Bio"))
        assertEquals("Atur ID pilihanmu (hingga 2x per periode aktif)", subtitle("ID khusus"))
        waitUntil { profile.find("ID khusus aktif s/d 30 Jun 2030") != null }
        // The stand-in has no rusak.png: the download fails and the placeholder stays.
        waitUntil { Server.stub("image-requests").getJSONArray("names").toString() == "[\"rusak.png\"]" }
        assertEquals(R.drawable.ic_avatar_placeholder, shadowOf(avatar.drawable).createdFromResId)
        Server.stub("avatar", "email" to "andi@example.com", "avatar_path" to "andi.png")
        restartAndOpenProfile()
        // Passes only for a 64-pixel-wide bitmap whose pixel (0,0) equals "andi.png".hashCode()
        // with alpha forced to 0xFF, so it proves this file's image was decoded and shown.
        waitUntil { (avatar.drawable as? BitmapDrawable)?.bitmap?.run { width == 64 && getPixel(0, 0) == ("andi.png".hashCode() or 0xFF000000.toInt()) } == true }
    }

    @Test
    fun editNameAndBioThenDeleteThePhoto() {
        Server.reset()
        loginAndOpenProfile()
        edit("Nama", "Andi W", "Nama disimpan.")
        waitUntil { subtitle("Nama") == "Andi W" }
        // The saved name must also appear as text elsewhere in the dialog, beyond the row's
        // subtitle.
        assertNotNull(profile.find("Andi W"))
        edit("Bio", "Siaga di channel 7.", "Bio disimpan.")
        waitUntil { subtitle("Bio") == "Siaga di channel 7." }
        profile.find("Hapus foto")!!.performClick()
        // With the photo deleted, the initials "AW" of the new name "Andi W" are shown, and the
        // delete button is hidden.
        waitUntil { profile.find("AW")?.visibility == View.VISIBLE }
        assertEquals(View.GONE, profile.find("Hapus foto")!!.visibility)
        assertNotNull(profile.find("Foto dihapus."))
    }

    @Test
    fun customIdRulesAndALifetimePeriod() {
        Server.reset()
        loginAndOpenProfile()
        // Each status differs from the one before, so every wait sees its own answer.
        edit("ID khusus", "andi77", "ID khusus disimpan.")
        waitUntil { subtitle("ID khusus") == "Saat ini: andi77" }
        // radio88 is already taken, so it is refused and does not count as a change.
        edit("ID khusus", "radio88", "ID khusus sudah dipakai.")
        edit("ID khusus", "andi78", "ID khusus disimpan.")
        // andi77 and andi78 used up the two changes of this period, so andi79 is refused and the
        // subtitle stays andi78.
        edit("ID khusus", "andi79", "ID khusus hanya bisa diubah 2x per periode aktif.")
        waitUntil { subtitle("ID khusus") == "Saat ini: andi78" }
        // A lifetime period shows no date even when one is set.
        Server.stub("custom-id", "email" to "andi@example.com", "lifetime" to true, "expire_at" to "2031-01-01T00:00:00Z")
        restartAndOpenProfile()
        waitUntil { profile.find("ID khusus aktif Lifetime") != null }
    }

    @Test
    fun eachAnnouncementNotSeenYetShowsOnce() {
        Server.reset()
        // Three announcements with ids 1 to 3.
        val items = (1..3).map { JSONObject().put("id", it).put("title", "Info $it").put("body", "Isi $it") }
        Server.stub("announcements", "announcements" to JSONArray(items))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Id 1 is marked seen before login, so only 2 and then 3 are shown, one dialog at a time,
        // each closed by its positive button.
        PttManager.store.markAnnouncementSeen(1)
        activity.authViewModel.login("andi@example.com", "rahasia123")
        for (n in 2..3) {
            waitUntil { activity.announcementDialog?.find("Info $n") != null }
            activity.announcementDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        waitUntil { activity.announcementDialog == null }
        // The new activity loads all three announcements but shows none, since each has been seen.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { again.authViewModel.publicAnnouncements.value.size == 3 }
        assertNull(again.announcementDialog)
    }
}
