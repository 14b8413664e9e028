/*
 * Refreshes the send button and typing state on every composer edit and saves the trimmed text as
 * this peer's draft after a 500 ms pause. Each edit cancels the earlier save job, so only the last
 * edit in a burst is written, and blank text clears the stored draft.
 */
package id.landefen.free

import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DraftTextWatcher(
    private val activity: DirectChatActivity
) : TextWatcher {
    /**
     * Time of the newest edit that started a save job, which the delayed job checks to learn
     * whether it is still the latest.
     */
    private var lastChangeAt = 0L

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(editable: Editable?) {
        val text = editable?.toString().orEmpty().trim()
        activity.updateSendButtonMode()
        activity.handleComposerTyping(text)
        // When the flag is set, one blank edit skips saving and leaves the generation unchanged,
        // and the flag is reset.
        if (activity.suppressNextBlankDraftWrite && text.isBlank()) {
            activity.suppressNextBlankDraftWrite = false
            return
        }
        // Edits made while a draft is being restored do not advance the draft generation.
        if (!activity.restoringDraft) activity.draftStateGeneration++
        // Cancelled before the check, so going back to the saved text drops the pending save.
        activity.draftSaveJob?.cancel()
        if (text == activity.lastDraftText) return
        lastChangeAt = System.currentTimeMillis()
        activity.draftSaveJob = activity.lifecycleScope.launch {
            delay(500)
            // Skip persisting when a newer change arrived during the debounce delay.
            if (System.currentTimeMillis() - lastChangeAt < 490) return@launch
            activity.lastDraftText = text
            // Store and peer id are captured before queueing, so the queued write goes to this
            // peer even when it runs later.
            val draftStore = activity.store
            val targetPeerId = activity.peerId
            DmDraftPersistenceQueue.submit {
                if (text.isNotBlank()) draftStore.saveDmDraft(targetPeerId, text)
                else draftStore.clearDmDraft(targetPeerId)
            }
        }
    }
}
