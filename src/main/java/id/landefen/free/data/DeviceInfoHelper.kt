/*
 * Reads device facts for the server: the Android ID, brand and model sent for device-code login,
 * and the device's place for the location step. getLocation first tries the last known fix from
 * the GPS, network and passive providers, in that order. It asks for a fresh fix only when none
 * has one. It then turns the coordinates into a country code, province and city with the Geocoder
 * on the IO dispatcher.
 */
package id.landefen.free.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object DeviceInfoHelper {
    /**
     * Each field falls back to an empty string when the system returns null, so DeviceInfo never
     * holds null.
     */
    @SuppressLint("HardwareIds")
    fun deviceInfo(context: Context) = DeviceInfo(
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
        Build.BRAND.orEmpty(),
        Build.MODEL.orEmpty(),
    )

    /**
     * The device's place from its last known location, or the next fix when it has none (the
     * caller bounds the wait); null without the permission or when the geocoder knows no place.
     */
    @SuppressLint("MissingPermission")
    suspend fun getLocation(context: Context): LocationResult? {
        // Only ACCESS_COARSE_LOCATION is checked. Without it, no provider is asked and the result
        // is null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val manager = context.getSystemService(LocationManager::class.java)
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        // The first provider with a cached fix wins without any waiting. For example, with no GPS
        // fix but a network fix, the network fix is used.
        val location = providers.firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
            ?: suspendCancellableCoroutine { cont ->
                val cancel = CancellationSignal()
                // Cancelling the coroutine, such as on a caller's timeout, also cancels the
                // pending location request.
                cont.invokeOnCancellation { cancel.cancel() }
                // The network provider is used for the fresh fix when enabled, otherwise GPS. A
                // null fix from the callback makes the whole call return null.
                val provider = if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
                LocationManagerCompat.getCurrentLocation(manager, provider, cancel, ContextCompat.getMainExecutor(context)) { cont.resume(it) }
            }
            ?: return null
        @Suppress("DEPRECATION")
        val address = withContext(Dispatchers.IO) {
            // Addresses are asked for in the id-ID locale, and only the first match is used. The
            // lookup may block, so it runs on IO.
            Geocoder(context, Locale("id", "ID")).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        } ?: return null
        // locality is used first, and subAdminArea when locality is null. Missing parts become
        // empty strings, so an address with only a country code gives that code with an empty
        // province and city.
        return LocationResult(address.countryCode.orEmpty(), address.adminArea.orEmpty(), (address.locality ?: address.subAdminArea).orEmpty())
    }
}
