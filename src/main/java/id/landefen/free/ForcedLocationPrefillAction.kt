/*
 * Wraps the forced-location prefill call as a no-argument function object, so it can be passed
 * wherever a () -> Unit is expected. It captures at construction every view, holder and list that
 * the call needs.
 */
package id.landefen.free

import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.MainActivity.InternationalCityPicker
import id.landefen.free.data.LocationResult
import id.landefen.free.net.LocationProvinceOption

import kotlin.jvm.internal.Ref

internal class ForcedLocationPrefillAction(
    private val useCurrent: TextView,
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val errorView: TextView,
    private val detectedLocation: Ref.ObjectRef<LocationResult?>,
    private val spCountry: Spinner,
    private val countryCodes: List<String>,
    private val provinceNames: Ref.ObjectRef<List<String>>,
    private val spProvince: Spinner,
    private val provinces: Ref.ObjectRef<List<LocationProvinceOption>>,
    private val spCity: Spinner,
    private val foreignCityPicker: InternationalCityPicker
) : () -> Unit {
    /**
     * Each call forwards the same captured objects to forcedLocationPrefill. Because the Ref
     * holders themselves are passed, values written into them after construction are still seen.
     */
    override fun invoke() {
        forcedLocationPrefill(
            useCurrent, activity, dialog, errorView, detectedLocation, spCountry,
            countryCodes, provinceNames, spProvince, provinces, spCity, foreignCityPicker
        )
    }
}
