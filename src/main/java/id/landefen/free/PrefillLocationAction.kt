/*
 * Wraps a call to MainActivity.prefillFromCurrentLocation as a no-argument function, capturing the
 * location dialog's views and data so a click handler can run it later.
 */
package id.landefen.free

import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.net.LocationProvinceOption

import kotlin.jvm.internal.Ref

class PrefillLocationAction(
    private val useCurrentLocation: TextView,
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val errorView: TextView,
    private val spCountry: Spinner,
    private val countryCodes: List<String>,
    private val provinceNames: Ref.ObjectRef<List<String>>,
    private val spProvince: Spinner,
    private val provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    private val spCity: Spinner,
    private val foreignCityPicker: MainActivity.InternationalCityPicker,
) : () -> Unit {
    override fun invoke() {
        // provinces and provinceNames are passed as Ref holders, the same kind ProvinceLoader
        // fills, so the callee gets the holder itself and can read whichever list is stored when
        // invoke runs.
        MainActivity.prefillFromCurrentLocation(
            useCurrentLocation,
            activity,
            dialog,
            errorView,
            spCountry,
            countryCodes,
            provinceNames,
            spProvince,
            provinces,
            spCity,
            foreignCityPicker,
        )
    }
}
