/*
 * Checks the settings dialog opened from btnSettings. The general switches and the LCD colour and
 * theme choices must be stored, shown again and applied in a freshly built activity. The
 * notification switch must follow the permission answer, info rows must open an in-app page or a
 * browser intent, and an empty extra-menu list must hide the info block. Views are found by their
 * exact text under the dialog's decor view, and each test begins with Server.reset so that
 * preferences and server state from earlier tests do not carry over.
 */
package id.landefen.free

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.SwitchCompat
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {
    /**
     * These are the labels of the on/off switches; withText finds the SwitchCompat itself, because
     * it is a TextView that shows that text.
     */
    private val switches = listOf(
        "Layar tetap menyala", "Layar menyala saat bicara", "Nyalakan radio saat aplikasi dibuka", "Notifikasi pesan langsung",
    )

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun openSettings(activity: MainActivity): View {
        activity.binding.btnSettings.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog just shown is the latest one, and its decor view is the root that every
        // lookup below searches.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /** Taps a switch, or the row that holds a label. */
    private fun View.tap(text: String) {
        // A switch takes the click itself, while any other label sits in a row whose parent view
        // gets the click; the call throws if no view shows the text.
        val view = withText(text)!!
        (if (view is SwitchCompat) view else view.parent as View).performClick()
        // Idling runs the work the click posted before the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This fails with a cast error when the text belongs to something other than a switch.
     */
    private fun View.isOn(text: String) = (withText(text) as SwitchCompat).isChecked
    /**
     * A choice row counts as selected when its second child, the mark at index 1, is visible, so
     * this depends on the row's child order.
     */
    private fun View.checked(label: String) = (withText(label)!!.parent as ViewGroup).getChildAt(1).visibility == View.VISIBLE
    private fun MainActivity.keepsScreenOn() = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun generalSettingsAreStoredShownBackAndTakeEffectAfterRestart() {
        Server.reset()
        // The permission is granted up front so that switching notifications on needs no
        // permission request in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = start()
        activity.authViewModel.login("andi@example.com", "rahasia123")
        // Login replies arrive on other threads, so the main looper is idled until the user is
        // set.
        waitUntil { activity.authViewModel.loggedInUser.value != null }
        activity.connected = true // the LCD colour shows only while connected
        val settings = openSettings(activity)
        assertNotNull(settings.withText("Umum"))
        // These are the defaults before any change: Cyan and Original are selected and the screen
        // is not kept on.
        assertTrue(settings.checked("Cyan") && settings.checked("Original") && !activity.keepsScreenOn())
        (switches + listOf("Amber", "Militer")).forEach { settings.tap(it) }
        assertTrue(activity.keepsScreenOn())
        // The colour and theme apply to the open screen at once, without a restart.
        assertEquals(Color.parseColor("#FFB300"), activity.binding.tvStatus.currentTextColor)
        assertEquals(Color.parseColor("#2B3322"), (activity.binding.root.background as ColorDrawable).color)

        // The second activity reads the same stored preferences.
        val restarted = start()
        // swPower switching on by itself shows that the stored power-on setting was applied, and
        // waiting for it also lets start-up finish.
        waitUntil { restarted.binding.swPower.isChecked }
        assertTrue(restarted.keepsScreenOn())
        // The colour is stored and exposed as a lowercase key.
        assertEquals("amber", restarted.currentLcdColor)
        assertEquals(Color.parseColor("#2B3322"), (restarted.binding.root.background as ColorDrawable).color)
        val reopened = openSettings(restarted)
        switches.forEach { assertTrue(it, reopened.isOn(it)) }
        assertTrue(reopened.checked("Amber") && !reopened.checked("Cyan"))
        assertTrue(reopened.checked("Militer") && !reopened.checked("Original"))
    }

    @Test
    fun notificationsRefusedStayOffAndTurnOnOnceAllowed() {
        // Unlike the first test, no notification permission is granted here, so the tap must ask
        // for it.
        Server.reset()
        val activity = start()
        val settings = openSettings(activity)
        settings.tap("Notifikasi pesan langsung")
        // Robolectric records the request instead of showing a prompt, and its code and
        // permissions are replayed below.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        // The denial leaves both the switch and the view model's flag off.
        assertFalse(settings.isOn("Notifikasi pesan langsung"))
        assertFalse(activity.authViewModel.dmNotificationsEnabled.value)

        settings.tap("Notifikasi pesan langsung")
        // The permission is granted before the result is delivered, so a permission check inside
        // the callback also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The switch may turn on only after posted work runs, so the test waits instead of
        // asserting at once.
        waitUntil { settings.isOn("Notifikasi pesan langsung") }
    }

    @Test
    fun infoRowsOpenTheInternalPageOrTheExternalLink() {
        Server.reset()
        val activity = start()
        val settings = openSettings(activity)
        // Info rows come from the menu config the app fetches, so they appear only after that
        // reply.
        waitUntil { settings.withText("Panduan") != null }
        settings.tap("Panduan")
        // The internal page opens as a new dialog once its content is fetched, and the earlier
        // settings view is kept for the next tap.
        waitUntil { ShadowDialog.getLatestDialog().window!!.decorView.withText("Panduan singkat") != null }
        val page = ShadowDialog.getLatestDialog().window!!.decorView
        assertNotNull(page.withText("Nyalakan radio, pilih channel, lalu tahan PTT untuk bicara."))
        assertNull(shadowOf(activity).nextStartedActivity)

        settings.tap("Kebijakan privasi")
        // Robolectric returns the next started intent and removes it from its queue.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://platform.example/privasi", intent.dataString)
    }

    @Test
    fun noExtrasHidesTheInfoHeaderAndSection() {
        Server.reset()
        // This is set after reset, which restores the seeded menus, so the config now answers with
        // an empty extra_menus list.
        Server.stub("app-menu", "extra_menus" to JSONArray())
        val settings = openSettings(start())
        // The header hides only after the empty reply arrives, so the section is checked only
        // after that.
        waitUntil { settings.findViewById<View>(R.id.infoHeader).visibility == View.GONE }
        assertEquals(View.GONE, settings.findViewById<View>(R.id.infoSection).visibility)
    }
}
