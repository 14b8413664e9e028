/*
 * Suspends while DeviceInfoHelper fetches the activity's location; the result may be null.
 */
package id.landefen.free

import id.landefen.free.data.DeviceInfoHelper
import id.landefen.free.data.LocationResult

internal suspend fun detectCurrentLocation(activity: MainActivity): LocationResult? =
    DeviceInfoHelper.getLocation(activity)
