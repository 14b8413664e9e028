/*
 * Starts StandIn's HTTPS server, builds MainActivity under Robolectric, lets queued work settle,
 * then prints each visible text of the main window and of any showing dialog. texts walks the view
 * tree depth first, so lines come out in layout order.
 */
package id.landefen.free

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import id.landefen.free.stub.StandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Not a test: starts the app under Robolectric (README: run the app) and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // A blank text falls back to the hint in brackets, and a TextView with neither adds no
        // line.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.let { "[$it]" })
        else -> emptyList()
    }

    @Test
    fun run() {
        StandIn.ensureStarted()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Fifty rounds of idling with 20 ms sleeps give replies from other threads about a second
        // to reach the screen.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        println("== Main screen ==")
        texts(activity.window.decorView).forEach { println("  $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("== Dialog ==")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
    }
}
