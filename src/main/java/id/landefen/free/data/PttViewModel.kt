/*
 * Hands the main screen PttManager's streams and status values as ViewModel fields, and calls
 * PttManager.init with the Application each time a PttViewModel is constructed.
 */
package id.landefen.free.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableSharedFlow

/** The main screen's view of PttManager. */
class PttViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Placed before the property initializers, so PttManager.init runs before any PttManager field
     * below is read.
     */
    init { PttManager.init(app) }

    /** Every press and release acts, even a repeated one. */
    val pttPressed = MutableSharedFlow<Boolean>(extraBufferCapacity = 8)
    /**
     * Each of these fields keeps whatever PttManager's property returned at construction, with no
     * mapping in between.
     */
    val forwardEvent = PttManager.events
    val connState = PttManager.connState
    val serverStatus = PttManager.serverStatus
    val micStatus = PttManager.micStatus
    val speakerStatus = PttManager.speakerStatus
    val hwInfo = PttManager.hwInfo
    val deviceList = PttManager.deviceList
    val latencyMs = PttManager.latencyMs
    val isManualDisconnect = PttManager.isManualDisconnect
    val channelsList = PttManager.channelsList
    val channelHistory = PttManager.channelHistory
    val members = PttManager.members
    val transmitActive = PttManager.transmitActive
    val muted = PttManager.muted
    val pokes = PttManager.pokes

    fun requestChannelsList() = PttManager.send("list")
}
