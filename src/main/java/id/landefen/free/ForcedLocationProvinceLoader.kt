/*
 * Fetches province options from RakomApi. On success with a non-empty list, it stores the options
 * and their names in the shared holders and fills the province spinner behind a leading hint
 * entry.
 */
package id.landefen.free

import android.widget.ArrayAdapter
import android.widget.Spinner

import id.landefen.free.net.ApiResult
import id.landefen.free.net.LocationProvinceOption
import id.landefen.free.net.RakomApi

import kotlin.jvm.internal.Ref

internal suspend fun loadForcedLocationProvinces(
    provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    provinceNames: Ref.ObjectRef<List<String>>,
    activity: MainActivity,
    provinceHint: String,
    spProvince: Spinner
) {
    when (val result = RakomApi.getPublicLocationOptions()) {
        is ApiResult.Success -> {
            // An empty list or any non-success result leaves the holders and the spinner
            // unchanged.
            if (result.data.isEmpty()) return
            provinces.element = result.data
            provinceNames.element = provinces.element.map { it.name }
            // The hint comes first, so province i sits at adapter position i + 1.
            val adapter = ArrayAdapter(
                activity,
                R.layout.spinner_item_auth,
                listOf(provinceHint) + provinceNames.element
            )
            adapter.setDropDownViewResource(R.layout.spinner_item_auth)
            spProvince.adapter = adapter
        }
        else -> Unit
    }
}
