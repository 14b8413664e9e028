/*
 * Data classes that carry parsed server replies; RakomApi's parse helpers fill them from JSON with
 * opt getters, so absent fields arrive as 0, false or empty strings.
 */
package id.landefen.free.net

/**
 * The defaults let builders set only some fields: RakomApi.loginResult never sets mcHintShown or
 * mcHintText, and UserDataStore.saveSession reads only name, username, isVerified and the four
 * token fields.
 */
data class LoginResult(
    val accessToken: String,
    val refreshToken: String,
    val wsToken: String = "",
    val accessExpiresAt: String = "",
    val username: String = "",
    val name: String = "",
    val isVerified: Boolean = false,
    val locationText: String = "",
    val needsLocation: Boolean = false,
    val message: String = "",
    val role: String = "",
    val mcHintShown: Boolean = false,
    val mcHintText: String = "",
)

data class DeviceCodeChallenge(val code: String, val deviceToken: String, val expiresIn: Int, val interval: Int)

data class DeviceCodePreview(val requestId: String, val code: String, val deviceLabel: String, val clientKind: String)

data class LocationProvinceOption(val name: String, val cities: List<String>)

data class InternationalCityOption(val id: Int, val name: String, val country: String)

data class AnnouncementItem(val id: Int, val title: String, val body: String)

data class ExtraMenuItem(val id: String, val label: String, val type: String, val url: String)

data class AppMenuConfig(val extraMenus: List<ExtraMenuItem>)

/**
 * RakomApi builds these through one parser for both the token-based and the admin-key channel
 * endpoints.
 */
data class AdminChannel(val number: Int, val name: String, val maxUsers: Int, val maxStaff: Int)

data class ChannelMemberEntry(val userId: Int, val name: String, val role: String)

data class AdminUserSearchResult(val id: Int, val name: String, val username: String)

data class ChannelBanEntry(val userId: Int, val name: String)
