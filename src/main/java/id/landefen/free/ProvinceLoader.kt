/*
 * Loads province options from RakomApi, stores them and their names in shared Ref holders, and
 * rebuilds the province spinner with a hint as its first row. It keeps the user's current pick and
 * refreshes the city spinner for that pick.
 */
package id.landefen.free

import android.widget.ArrayAdapter
import android.widget.Spinner

import id.landefen.free.net.ApiResult
import id.landefen.free.net.LocationProvinceOption
import id.landefen.free.net.RakomApi

import kotlin.jvm.internal.Ref

class ProvinceLoader(
    private val provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    private val provinceNames: Ref.ObjectRef<List<String>>,
    private val activity: MainActivity,
    private val provHint: String,
    private val spProvince: Spinner,
    private val cityHint: String,
    private val spCity: Spinner,
) {
    suspend operator fun invoke() {
        val result = RakomApi.getPublicLocationOptions()
        // On failure or an empty list the holders and spinner keep their previous contents.
        if (result is ApiResult.Success && result.data.isNotEmpty()) {
            provinces.element = result.data
            provinceNames.element = provinces.element.map { it.name }
            val adapter = ArrayAdapter(activity, R.layout.spinner_item_auth, listOf(provHint) + provinceNames.element)
            adapter.setDropDownViewResource(R.layout.spinner_item_auth)
            // Sinkronkan daftar kota lokal saat data provinsi baru dimuat.
            // The pick is read before the new adapter resets it to the hint, then put back.
            val currentProvIdx = spProvince.selectedItemPosition - 1
            spProvince.adapter = adapter
            // Position 0 is the hint, which gives -1 and no restore; position 3 gives index 2,
            // which is reselected at position 3 with cities bound for provinces[2].
            if (currentProvIdx >= 0) {
                spProvince.setSelection(currentProvIdx + 1)
                MainActivity.bindCities(provinces, activity, cityHint, spCity, currentProvIdx)
            }
        }
    }
}
