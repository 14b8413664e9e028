/*
 * Holds the plain data passed between the auth, profile and radio code. AuthState is the single
 * state a login screen reacts to: singletons for steps without data, data classes for steps that
 * carry it. The other classes are values filled from server JSON or from the device, with defaults
 * standing in for missing fields.
 */
package id.landefen.free.data

/**
 * Because the class is sealed, a when expression over AuthState must cover every case. Adding a
 * state fails such expressions until the new state is handled.
 */
sealed class AuthState {
    object Idle : AuthState()
    object Loading : AuthState()
    object CheckingEmail : AuthState()
    object EmailNotFound : AuthState()
    object Registered : AuthState()
    object AppealSent : AuthState()
    object Unverified : AuthState()
    data class Success(val name: String) : AuthState()
    data class NeedsLocation(val name: String) : AuthState()
    data class Error(val message: String) : AuthState()
    data class Blocked(val email: String, val message: String, val appealStatus: String) : AuthState()
    data class VerificationSent(val email: String) : AuthState()
}

enum class PttConnectionState { OFFLINE, CONNECTING, CONNECTED }

data class ChannelInfo(val number: Int, val name: String, val tab: String = "umum", val logo: String = "", val memberCount: Int = 0)

/**
 * A battery of -1 means unknown. This matches the JSON parse default and PttManager's battery().
 */
data class ChannelMember(
    val id: Int,
    val name: String,
    val avatarPath: String = "",
    val channelRole: String = "user",
    val latencyMs: Int = 0,
    val connectionRoute: String = "",
    val network: String = "",
    val battery: Int = -1,
    val appVersion: String = "",
)

data class SpeakerEntry(val userId: Int, val name: String)

data class LocationResult(val country: String, val province: String, val city: String)

data class UserProfile(val name: String, val email: String, val bio: String, val avatarPath: String)

data class DeviceInfo(val androidId: String, val brand: String, val model: String)

data class CustomIdStatus(
    val canSet: Boolean = false,
    val active: Boolean = false,
    val lifetime: Boolean = false,
    val expireAt: String? = null,
    val code: String = "",
)

data class ProfileActionState(val busy: Boolean = false, val message: String? = null, val isError: Boolean = false)

data class LocationPrivacy(val mode: String? = null, val currentLocation: String? = null, val publicAreaLabel: String? = null)
