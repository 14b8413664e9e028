package id.landefen.free

import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.LocationResult
import id.landefen.free.net.LocationProvinceOption
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal fun spinnerAdapter(activity: MainActivity, items: List<String>) =
    ArrayAdapter(activity, R.layout.spinner_item_auth, items).apply { setDropDownViewResource(R.layout.spinner_item_auth) }

/** For spinners without a hint row: position is the province index itself. */
internal fun bindCities(
    provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    spCity: Spinner,
    activity: MainActivity,
    position: Int,
) {
    spCity.adapter = spinnerAdapter(activity, provinces.element?.getOrNull(position)?.cities.orEmpty())
}

/** The ISO code picked in the country spinner, whose row 0 is the hint; "" while on the hint. */
internal fun forcedLocationCountry(countryCodes: List<String>, spCountry: Spinner): String =
    countryCodes.getOrNull(spCountry.selectedItemPosition - 1).orEmpty()

/** Indonesia picks province and city from lists; another country searches its city instead. */
internal fun forcedLocationUpdateFields(
    provinceLabel: TextView,
    spProvince: Spinner,
    cityLabel: TextView,
    spCity: Spinner,
    foreignCityLayout: View,
    countryCodes: List<String>,
    spCountry: Spinner,
) {
    val country = forcedLocationCountry(countryCodes, spCountry)
    val indonesia = if (country == "ID") View.VISIBLE else View.GONE
    listOf(provinceLabel, spProvince, cityLabel, spCity).forEach { it.visibility = indonesia }
    foreignCityLayout.visibility = if (country.isNotEmpty() && country != "ID") View.VISIBLE else View.GONE
}

/** Starts the detection in the activity's scope; the button stays off until it ends. */
internal fun forcedLocationPrefill(
    useCurrent: TextView,
    activity: MainActivity,
    dialog: AlertDialog,
    errorView: TextView,
    detectedLocation: Ref.ObjectRef<LocationResult?>,
    spCountry: Spinner,
    countryCodes: List<String>,
    provinceNames: Ref.ObjectRef<List<String>>,
    spProvince: Spinner,
    provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    spCity: Spinner,
    foreignCityPicker: MainActivity.InternationalCityPicker,
) {
    useCurrent.isEnabled = false
    useCurrent.text = "Mendeteksi lokasi…"
    errorView.visibility = View.GONE
    activity.lifecycleScope.launch {
        activity.prefillFromCurrentLocation(
            dialog, errorView, detectedLocation, spCountry, countryCodes, provinceNames,
            spProvince, provinces, spCity, useCurrent, activity, foreignCityPicker,
        )
    }
}
