/*
 * Drives the registration dialog from each AuthState. Loading sets wasLoading, and Success closes
 * the dialog. Error shows the message and re-enables btnRegister so the user can try again. Every
 * ending path cancels the job in the shared holder, which stops further collection.
 */
package id.landefen.free

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import id.landefen.free.data.AuthState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class RegisterAuthStateCollector(
    private val wasLoading: Ref.BooleanRef,
    private val dialog: AlertDialog,
    private val job: Ref.ObjectRef<Job?>,
    private val errorView: TextView,
    private val btnRegister: TextView
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        when (value) {
            is AuthState.Loading -> wasLoading.element = true
            is AuthState.Success -> {
                dialog.dismiss()
                // If the holder is still null, the call does nothing and collection keeps running
                // after the dismiss.
                job.element?.cancel()
            }
            is AuthState.Error -> {
                // A blank or empty message is replaced with the fixed fallback text.
                MainActivity.showRegisterDialogError(errorView, value.message.ifBlank { "Pendaftaran gagal. Coba lagi." })
                btnRegister.isEnabled = true
                btnRegister.text = "Daftar"
                job.element?.cancel()
            }
            // An initial Idle is ignored; Idle after a request, or any other state, closes the dialog
            else -> if (value !is AuthState.Idle || wasLoading.element) {
                dialog.dismiss()
                job.element?.cancel()
            }
        }
    }
}
