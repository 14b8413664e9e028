/*
 * Holds one linked device's identity, online state, channel and last-use text.
 */
package id.landefen.free.net

data class LinkedPocDevice(
    val id: String,
    val name: String,
    val online: Boolean,
    val channel: Int,
    val lastUsedAt: String
)
