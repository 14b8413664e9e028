/*
 * Inflates activity_main and looks up each of its views by id once, holding them as read-only
 * properties so callers reach widgets without repeated findViewById calls. The constructor is
 * private, so instances come only from inflate. Every lookup runs in a property initializer at
 * construction. A missing id therefore fails when the binding is created, not when the view is
 * first used, because each property is declared non-null.
 */
package id.landefen.free

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

/** Hand-written view binding for activity_main (the build has no binding generator). */
class ActivityMainBinding private constructor(val root: View) {
    val mainBody: LinearLayout = root.findViewById(R.id.mainBody)
    val lcdPanel: LinearLayout = root.findViewById(R.id.lcdPanel)
    val tvHeader: TextView = root.findViewById(R.id.tvHeader)
    val tvStatus: TextView = root.findViewById(R.id.tvStatus)
    val tvTxStatus: TextView = root.findViewById(R.id.tvTxStatus)
    val tvLatency: TextView = root.findViewById(R.id.tvLatency)
    val swPower: SwitchCompat = root.findViewById(R.id.swPower)
    val btnChannels: Button = root.findViewById(R.id.btnChannels)
    val btnEnterLeaveManual: Button = root.findViewById(R.id.btnEnterLeaveManual)
    val btnMute: Button = root.findViewById(R.id.btnMute)
    val btnPtt: Button = root.findViewById(R.id.btnPtt)
    val tvMicStatus: TextView = root.findViewById(R.id.tvMicStatus)
    val spMic: Spinner = root.findViewById(R.id.spMic)
    val tvSpeakerStatus: TextView = root.findViewById(R.id.tvSpeakerStatus)
    val spSpeaker: Spinner = root.findViewById(R.id.spSpeaker)
    val tvHwInfo: TextView = root.findViewById(R.id.tvHwInfo)
    val tvHistory: TextView = root.findViewById(R.id.tvHistory)
    val btnUsers: Button = root.findViewById(R.id.btnUsers)
    val btnMessages: Button = root.findViewById(R.id.btnMessages)
    val usersList: LinearLayout = root.findViewById(R.id.usersList)
    val btnProfile: Button = root.findViewById(R.id.btnProfile)
    val btnSettings: Button = root.findViewById(R.id.btnSettings)
    val tvEvents: TextView = root.findViewById(R.id.tvEvents)

    companion object {
        // Passing null as the parent leaves the inflated view detached. The caller attaches
        // binding.root itself, usually through setContentView.
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null))
    }
}
