/*
 * Reacts to country spinner selections in the forced-location form. It reads the chosen country
 * code, and when that differs from the shared activeCountry holder it stores the new code and
 * notifies the foreign city picker. It then refreshes which province, city and foreign-city fields
 * are shown.
 */
package id.landefen.free

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import kotlin.jvm.internal.Ref

class ForcedLocationCountryListener(
    private val activeCountry: Ref.ObjectRef<String>,
    private val foreignCityPicker: MainActivity.InternationalCityPicker,
    private val countryCodes: List<String>,
    private val spCountry: Spinner,
    private val provinceLabel: TextView,
    private val spProvince: Spinner,
    private val cityLabel: TextView,
    private val spCity: Spinner,
    private val foreignCityLayout: View
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        val nextCountry = forcedLocationCountry(countryCodes, spCountry)
        // The comparison before writing means reselecting the same country leaves the picker
        // alone; activeCountry is a mutable holder shared with the code that built this listener.
        if (nextCountry != activeCountry.element) {
            activeCountry.element = nextCountry
            foreignCityPicker.onCountryChanged()
        }
        forcedLocationUpdateFields(
            provinceLabel, spProvince, cityLabel, spCity, foreignCityLayout, countryCodes, spCountry
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Even with no selection, field visibility is recomputed from the spinner's current state.
        forcedLocationUpdateFields(
            provinceLabel, spProvince, cityLabel, spCity, foreignCityLayout, countryCodes, spCountry
        )
    }
}
