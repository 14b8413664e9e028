/*
 * Builds avatar and channel-logo URLs by appending a file name to API_BASE.
 */
package id.landefen.free.net

object ApiConfig {
    const val API_BASE = "https://api.example"
    fun profileAvatarUrl(name: String) = "$API_BASE/api/uploads/avatars/$name"
    fun channelLogoUrl(name: String) = "$API_BASE/api/channels/logo/$name"
}
