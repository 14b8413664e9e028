/*
 * Tests the location step that a signed-in account has to pass before entering, and the profile's
 * location privacy setting, by driving spinners and buttons in AlertDialogs. PlaceGeocoder
 * replaces Geocoder.getFromLocation for every Geocoder instance and answers with the Address held
 * in its companion, so a test picks the detected country, province and city before pressing the
 * detect button. loginAsDewi resets Server, grants location permissions, optionally sets a last
 * known GPS fix, signs in and waits for forcedLocationDialog with its province list filled.
 * Spinners are found by a depth-first walk of the dialog's views and taken in that order.
 */
package id.landefen.free

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The geocoder's answer for any point; Robolectric's own one is set per Geocoder instance. */
@Implements(Geocoder::class)
class PlaceGeocoder {
    /**
     * Any coordinates and maxResults give the same answer; a null place gives an empty list.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOfNotNull(place)

    companion object {
        // Companion state outlives a test, so it stays set for later tests until set again.
        var place: Address? = null
        fun set(country: String, province: String, city: String) {
            // Only country code, admin area and locality are filled; other Address fields stay
            // unset.
            place = Address(Locale("id", "ID")).apply { countryCode = country; adminArea = province; locality = city }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaceGeocoder::class])
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var dialog: AlertDialog
    /**
     * A getter, so every access walks the dialog's current views.
     */
    private val spinners get() = dialog.window!!.decorView.tree().filterIsInstance<Spinner>()

    /**
     * Parents come before their children, which fixes the order in which spinners are
     * destructured.
     */
    private fun View.tree(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

    private fun click(text: String) = dialog.window!!.decorView.withText(text)!!.performClick()

    /**
     * A count rather than a boolean so a test can tell whether a text is shown once or twice.
     */
    private fun shown(text: String) = dialog.window!!.decorView.tree().count { it is TextView && it.text.toString() == text }

    private fun Spinner.pick(text: String) {
        // first() throws when no item equals the text, failing the test.
        setSelection((0 until count).first { adapter.getItem(it) == text })
        waitUntil { selectedItem == text }
    }

    /** Dewi must give a location at login; the device knows one when a place is set. */
    private fun loginAsDewi(located: Boolean = true) {
        Server.reset()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Without a last known fix the detect button has nothing to read and runs into its time
        // limit.
        if (located) {
            shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
                LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.9; longitude = 107.6; time = System.currentTimeMillis() },
            )
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.authViewModel.login("dewi@example.com", "rahasia123")
        waitUntil { activity.forcedLocationDialog != null }
        dialog = activity.forcedLocationDialog!!
        // More than one entry in the second spinner shows the province list has loaded.
        waitUntil { spinners[1].count > 1 }
    }

    private fun confirmAndEnter() {
        click("Konfirmasi & Masuk")
        waitUntil { !dialog.isShowing }
        assertEquals("Lokasi disimpan. Selamat datang!", ShadowToast.getTextOfLatestToast())
        waitUntil { activity.authViewModel.userProfile.value != null }
        // After confirmation the profile loads and locationRequired goes false.
        assertFalse(activity.authViewModel.locationRequired.value)
    }

    @Test
    fun requiredLocationByHand() {
        loginAsDewi(located = false)
        val (country, province, city) = spinners
        country.pick("Indonesia")
        // The province spinner becomes visible only once Indonesia is picked.
        waitUntil { province.visibility == View.VISIBLE }
        province.pick("Jawa Barat")
        city.pick("Bandung")
        confirmAndEnter()
    }

    @Test
    fun requiredLocationFromTheDetectedForeignCity() {
        // A foreign detection sets the country spinner to the country name and hides the province
        // spinner.
        PlaceGeocoder.set("JP", "Tokyo", "Tokyo")
        loginAsDewi()
        click("Gunakan lokasi saat ini")
        // The suggestion fills the search field and the search lists the city under it.
        waitUntil { shown("Tokyo") == 2 }
        assertEquals("Jepang", spinners[0].selectedItem)
        assertEquals(View.GONE, spinners[1].visibility)
        confirmAndEnter()
    }

    @Test
    fun detectedPlaceMustMatchTheOptions() {
        PlaceGeocoder.set("ID", "Jawa Barat", "Bogor")
        loginAsDewi()
        val (_, province, city) = spinners
        click("Gunakan lokasi saat ini")
        waitUntil { city.selectedItem == "Bogor" }
        // A province missing from the options leaves a message asking for manual province and
        // city.
        PlaceGeocoder.set("ID", "Papua Tengah", "Nabire")
        click("Gunakan lokasi saat ini")
        waitUntil { shown("Provinsi terdeteksi tetapi belum cocok. Pilih provinsi dan kota secara manual.") > 0 }
        // A known province with an unlisted city keeps the province selected and asks for the city
        // to be picked.
        PlaceGeocoder.set("ID", "Jawa Barat", "Cimahi")
        click("Gunakan lokasi saat ini")
        waitUntil { shown("Kota terdeteksi, tetapi pilih kota yang sesuai untuk mengonfirmasi.") > 0 }
        assertEquals("Jawa Barat", province.selectedItem)
        confirmAndEnter()
    }

    @Test
    fun noLocationWithinTheTimeout() {
        loginAsDewi(located = false)
        click("Gunakan lokasi saat ini")
        // After 11 seconds detection is still running; one more second passes the limit, so it
        // lies between 11 and 12 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(1, shown("Mendeteksi lokasi…"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { shown("Lokasi belum dapat dideteksi. Pilih lokasi secara manual.") > 0 }
        // The detect button is enabled again after the time limit.
        assertTrue(dialog.window!!.decorView.withText("Gunakan lokasi saat ini")!!.isEnabled)
    }

    @Test
    fun refusedLocationShowsTheMessageAndAnEndedSessionReturnsToLogin() {
        loginAsDewi(located = false)
        click("Konfirmasi & Masuk")
        // Confirming with nothing picked shows the country error and leaves the confirm button
        // enabled.
        waitUntil { shown("Pilih negara.") > 0 }
        assertTrue(dialog.window!!.decorView.withText("Konfirmasi & Masuk")!!.isEnabled)
        // After a revocation, confirming closes the location dialog and returns to login with a
        // session toast.
        Server.stub("revoke", "email" to "dewi@example.com")
        click("Konfirmasi & Masuk")
        waitUntil { !dialog.isShowing }
        assertTrue(activity.loginDialog!!.isShowing)
        assertEquals("Sesi telah dicabut. Silakan masuk lagi.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationPrivacySwitchesBetweenRealAndManual() {
        Server.reset()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.authViewModel.login("andi@example.com", "rahasia123")
        waitUntil { activity.authViewModel.userProfile.value != null }
        activity.binding.btnProfile.performClick()
        val row = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView.withText("Lokasi")!!.parent as View
        fun openLocationPrivacy() { row.performClick(); dialog = ShadowDialog.getLatestDialog() as AlertDialog }
        openLocationPrivacy()
        // The dialog first shows the real area and fills the first spinner before manual choice is
        // made.
        waitUntil { shown("Bandung, Jawa Barat") > 0 && spinners[0].count > 0 }
        click("Pilih manual")
        // In manual mode the dialog holds two spinners: province, then city.
        val (province, city) = spinners
        province.pick("Bali")
        city.pick("Denpasar")
        click("Simpan")
        waitUntil { !dialog.isShowing }
        assertEquals("Denpasar, Bali", activity.authViewModel.locationPrivacy.value.publicAreaLabel)
        openLocationPrivacy()
        // Reopening keeps manual mode selected, so the choice was saved.
        assertTrue((dialog.window!!.decorView.withText("Pilih manual") as RadioButton).isChecked)
        click("Lokasi asli")
        click("Simpan")
        waitUntil { !dialog.isShowing }
        // Switching back to real location restores the real area as the public label.
        assertEquals("Bandung, Jawa Barat", activity.authViewModel.locationPrivacy.value.publicAreaLabel)
    }
}
