/*
 * Receives province option lists and stores each one in the shared provinces holder. On the first
 * non-empty list it fills the province spinner and hooks its selection to rebinding the city
 * spinner. Later lists only replace the holder's contents.
 */
package id.landefen.free

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import id.landefen.free.net.LocationProvinceOption
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ProvinceOptionsCollector(
    private val provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    private val spProvince: Spinner,
    private val activity: MainActivity,
    private val spCity: Spinner
) : FlowCollector<List<LocationProvinceOption>> {
    override suspend fun emit(value: List<LocationProvinceOption>) {
        provinces.element = value
        // The null-adapter check makes this setup run once. An empty list is stored but leaves the
        // spinner unset until a non-empty one arrives.
        if (value.isNotEmpty() && spProvince.adapter == null) {
            spProvince.adapter = spinnerAdapter(activity, value.map { it.name })
            spProvince.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        p: AdapterView<*>?,
                        v: View?,
                        pos: Int,
                        id: Long
                    ) {
                        // The shared holder is passed, not the list captured here, so bindCities
                        // receives the holder as later emissions update it.
                        bindCities(provinces, spCity, activity, pos)
                    }

                    override fun onNothingSelected(p: AdapterView<*>?) {
                    }
                }
            // Binds cities for position 0 right away instead of waiting for the listener.
            bindCities(provinces, spCity, activity, 0)
        }
    }
}
