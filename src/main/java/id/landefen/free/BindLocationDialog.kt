/*
 * Wires the location dialog's views to the auth view model by launching five coroutines in the
 * receiver scope, each collecting one flow for as long as that scope lives. Province options go to
 * a collector that fills the shared provinces holder and the spinners. The busy flow drives the
 * save button and closes the dialog once a save ends without error. The error flow shows or hides
 * the error text, and two collectors of the privacy preferences update the detected-location
 * label, the mode radio buttons and the manual panel.
 */
package id.landefen.free

import android.view.View
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import id.landefen.free.net.LocationProvinceOption
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.bindLocationDialog(
    activity: MainActivity,
    provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    spProvince: Spinner,
    spCity: Spinner,
    saveBtn: TextView,
    locSaving: Ref.BooleanRef,
    dialog: AlertDialog,
    errorView: TextView,
    detected: TextView,
    modeInitialized: Ref.BooleanRef,
    rbManual: RadioButton,
    rbReal: RadioButton,
    manualPanel: View
) {
    launch {
        activity.authViewModel.locationProvinces.collect(
            ProvinceOptionsCollector(provinces, spProvince, activity, spCity)
        )
    }
    launch {
        activity.authViewModel.locationPrivacyBusy.collect { saving ->
            saveBtn.isEnabled = !saving
            saveBtn.text = if (saving) "Menyimpan…" else "Simpan"
            // The dialog is dismissed only on a busy-to-idle change with no error. Emissions true
            // then false with a null error close it, while false then false does not, because
            // locSaving still holds the previous value at this point.
            if (locSaving.element &&
                !saving &&
                activity.authViewModel.locationPrivacyError.value == null
            ) {
                dialog.dismiss()
            }
            // This is updated after the check so that the next emission is compared against this
            // one.
            locSaving.element = saving
        }
    }
    launch {
        activity.authViewModel.locationPrivacyError.collect { e ->
            if (e == null) {
                errorView.visibility = View.GONE
                errorView.text = ""
            } else {
                errorView.text = e
                errorView.visibility = View.VISIBLE
            }
        }
    }
    launch {
        activity.authViewModel.locationPrivacy.collect { prefs ->
            if ((prefs.mode ?: "real") == "real") {
                // A blank but non-null currentLocation shows the placeholder rather than falling
                // back to publicAreaLabel.
                detected.text =
                    (prefs.currentLocation ?: prefs.publicAreaLabel)
                        ?.ifBlank { "Belum terdeteksi" }
                        ?: "Belum terdeteksi"
            } else {
                detected.text = "Belum terdeteksi"
            }
        }
    }
    launch {
        activity.authViewModel.locationPrivacy.collect { prefs ->
            val currentMode = prefs.mode ?: "real"
            if (!modeInitialized.element) {
                when (currentMode) {
                    "manual" -> rbManual.isChecked = true
                    else -> rbReal.isChecked = true
                }
                modeInitialized.element = true
            } else {
                when (currentMode) {
                    "manual" -> rbManual.isChecked = true
                    else -> rbReal.isChecked = true
                }
            }
            // A null mode counts as "real", and any mode other than "manual" hides the panel.
            val isManual = currentMode == "manual"
            manualPanel.visibility = if (isManual) View.VISIBLE else View.GONE
        }
    }
}
