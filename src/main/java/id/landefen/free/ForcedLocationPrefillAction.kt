package id.landefen.free

import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import id.landefen.free.MainActivity.InternationalCityPicker
import id.landefen.free.data.LocationResult
import id.landefen.free.net.LocationProvinceOption

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref

/**
 * A zero-argument function object that forwards its captured views and Ref holders to
 * forcedLocationPrefill. The Ref holders are shared objects, so a write through one is seen by
 * every holder of the same ref.
 */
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
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "prefillFromCurrentLocation",
    "showForcedLocationDialog${'$'}prefillFromCurrentLocation(Landroid/widget/TextView;Lid/landefen/free/MainActivity;Landroidx/appcompat/app/AlertDialog;Landroid/widget/TextView;Lkotlin/jvm/internal/Ref${'$'}ObjectRef;Landroid/widget/Spinner;Ljava/util/List;Lkotlin/jvm/internal/Ref${'$'}ObjectRef;Landroid/widget/Spinner;Lkotlin/jvm/internal/Ref${'$'}ObjectRef;Landroid/widget/Spinner;Lid/landefen/free/MainActivity${'$'}InternationalCityPicker;)V",
    0
), Function0<Any?> {
    /**
     * Every call runs the prefill again with the same captured state.
     */
    override fun invoke(): kotlin.Unit {
        forcedLocationPrefill(
            useCurrent, activity, dialog, errorView, detectedLocation, spCountry,
            countryCodes, provinceNames, spProvince, provinces, spCity, foreignCityPicker
        )
    }
}
