/*
 * Checks that a fresh MainActivity built right after Server.reset() opens its login dialog at
 * once. The latest shown dialog must be showing and be the activity's loginDialog, its button must
 * read "Masuk", and the header "Belum masuk".
 */
package id.landefen.free

import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithLoginDialogWhenNobodyIsLoggedIn() {
        Server.reset()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(dialog, activity.loginDialog)
        assertEquals("Masuk", (activity.loginButton as Button).text.toString())
        assertEquals("Belum masuk", activity.binding.tvHeader.text.toString())
    }
}
