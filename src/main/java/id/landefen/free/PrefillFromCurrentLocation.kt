/*
 * Waits up to twelve seconds for the device location and, if the dialog is still open, preselects
 * the matching country. For Indonesia it also preselects the province and city spinners, and it
 * reports any step that cannot be matched in errorView. For other countries the detected city is
 * passed to the international city picker instead. The use-current button is re-enabled at the end
 * whatever the outcome.
 */
package id.landefen.free

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import id.landefen.free.data.LocationResult
import id.landefen.free.net.LocationProvinceOption
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MainActivity.prefillFromCurrentLocation(
    dialog: AlertDialog,
    errorView: TextView,
    detectedLocation: Ref.ObjectRef<LocationResult?>,
    spCountry: Spinner,
    countryCodes: List<String>,
    provinceNames: Ref.ObjectRef<List<String>>,
    spProvince: Spinner,
    provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    spCity: Spinner,
    useCurrent: TextView,
    activity: MainActivity,
    foreignCityPicker: MainActivity.InternationalCityPicker
) {
    // withTimeoutOrNull yields null after 12 000 ms, which then takes the same error path as a
    // failed detection.
    val location = withTimeoutOrNull(12_000) { detectCurrentLocation(activity) }
    // The dialog may have been closed during the wait, in which case no view is touched except the
    // button reset at the end.
    if (dialog.isShowing) {
        val countryCode = location?.let { activity.detectedCountryCode(it.country, countryCodes) }
        if (location == null || countryCode == null || location.city.isBlank()) {
            errorView.text = "Lokasi belum dapat dideteksi. Pilih lokasi secara manual."
            errorView.visibility = View.VISIBLE
        } else {
            detectedLocation.element = location
            // Spinner positions are offset by one relative to the backing lists.
            spCountry.setSelection(countryCodes.indexOf(countryCode) + 1)
            // For example, with countryCodes [ID, SG] and a detected SG, indexOf gives 1, the
            // country spinner selects position 2, and the else branch below runs.
            if (countryCode == "ID") {
                // Matching trims the detected name and ignores case, so " jawa barat " matches
                // "Jawa Barat".
                val provinceIndex = provinceNames.element.indexOfFirst {
                    it.equals(location.province.trim(), ignoreCase = true)
                }
                if (provinceIndex < 0) {
                    errorView.text = "Provinsi terdeteksi tetapi belum cocok. Pilih provinsi dan kota secara manual."
                    errorView.visibility = View.VISIBLE
                } else {
                    spProvince.setSelection(provinceIndex + 1)
                    // The province listener fires later; the city is picked from this province's list.
                    MainActivity.bindCities(provinces, activity, "Pilih kota", spCity, provinceIndex)
                    // This relies on provinceNames and provinces.element sharing the same order,
                    // since the index found in one is used to address the other.
                    val cityIndex = provinces.element[provinceIndex].cities.indexOfFirst {
                        it.equals(location.city.trim(), ignoreCase = true)
                    }
                    if (cityIndex >= 0) {
                        spCity.setSelection(cityIndex + 1)
                    } else {
                        errorView.text = "Kota terdeteksi, tetapi pilih kota yang sesuai untuk mengonfirmasi."
                        errorView.visibility = View.VISIBLE
                    }
                }
            } else {
                spCountry.post { foreignCityPicker.suggest(location.city) }
            }
        }
    }
    // These two lines run on every path, including a closed dialog or a timeout.
    useCurrent.isEnabled = true
    useCurrent.text = "Gunakan lokasi saat ini"
}
