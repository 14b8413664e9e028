/*
 * Rebinds the city spinner through MainActivity.bindCities whenever a province is picked.
 */
package id.landefen.free

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

import id.landefen.free.net.LocationProvinceOption

import kotlin.jvm.internal.Ref

class ForcedLocationProvinceListener(
    private val provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    private val activity: MainActivity,
    private val cityHint: String,
    private val spCity: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Position 0 is the hint row, so position 3 maps to province index 2 and the hint maps to
        // -1.
        MainActivity.bindCities(
            provinces, activity, cityHint, spCity, if (position > 0) position - 1 else -1
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
