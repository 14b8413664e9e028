package id.landefen.free.data

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeviceInfoHelper {
    @SuppressLint("HardwareIds")
    fun deviceInfo(context: Context) = DeviceInfo(
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
        Build.BRAND.orEmpty(),
        Build.MODEL.orEmpty(),
    )

    // TODO(Location: the required location after login, and location privacy)
    suspend fun getLocation(context: Context): LocationResult? = null
}
