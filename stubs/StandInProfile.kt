// Stand-in for the app's backend servers (for tests and local runs), not the real service.
package id.landefen.free.stub

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import javax.imageio.ImageIO

/** Profile edits, custom IDs, photo delete, public announcements, and the seed's photos and channel logos as images. */
class StandInProfile(private val d: StandInDispatcher) {
    /** An account allowed a custom ID for a lifetime or until expireAt; changes counts the IDs set in the period. */
    private class CustomId(var lifetime: Boolean, var expireAt: String?, var code: String = "", var changes: Int = 0) {
        val active get() = lifetime || expireAt?.let { Instant.parse(it).isAfter(Instant.now()) } == true
    }

    private val root = JSONObject(File(StandIn.dir, "seed.json").readText())
    private val seed = root.getJSONObject("profile")
    /** The image files the stand-in has, by folder: the seed accounts' photos and the seed channels' logos. */
    private val images = seedFiles("channels", "logo").let { logos ->
        mapOf("/api/uploads/avatars/" to seedFiles("accounts", "avatar_path"), "/api/channels/logo/" to logos, "/api/channels/bg/" to logos)
    }
    private val customIds = mutableMapOf<Int, CustomId>()
    private var announcements = JSONArray()
    private val imageRequests = mutableListOf<String>()

    init {
        reset()
        d.state.resets += ::reset
    }

    private fun reset() {
        customIds.clear(); imageRequests.clear()
        announcements = JSONArray()
        val seeded = seed.getJSONObject("custom_ids")
        seeded.keys().forEach { id ->
            val c = seeded.getJSONObject(id)
            customIds[id.toInt()] = CustomId(c.optBoolean("lifetime"), c.optString("expire_at").ifEmpty { null }, c.optString("code"))
        }
    }

    fun route(r: Req): MockResponse? = when ("${r.method} ${r.path}") {
        "PUT /api/profile" -> {
            val a = d.state.accounts.getValue(d.bearer(r).accountId)
            if (r.body.has("name")) a.name = r.str("name").trim().ifEmpty { reject(400, "INVALID_NAME") }
            if (r.body.has("bio")) a.bio = r.str("bio").trim().takeIf { it.length <= 160 } ?: reject(400, "INVALID_BIO", "error" to "Bio maksimal 160 karakter.")
            d.profile(a)
        }
        "DELETE /api/profile/avatar" -> d.state.accounts.getValue(d.bearer(r).accountId).let { it.avatarPath = null; d.profile(it) }
        "GET /api/profile/custom-id" -> customIdReply(d.bearer(r).accountId)
        "PUT /api/profile/custom-id" -> {
            val id = d.bearer(r).accountId
            val c = customIds[id]?.takeIf { it.active } ?: reject(403, "CUSTOM_ID_NOT_ALLOWED", "error" to "Akun ini tidak dapat mengatur ID khusus.")
            val code = r.str("code").trim().lowercase()
            if (!Regex("[a-z0-9]{4,16}").matches(code)) reject(400, "INVALID_CUSTOM_ID", "error" to "ID khusus 4-16 huruf atau angka.")
            if (customIds.any { (other, o) -> other != id && o.code == code }) reject(409, "CUSTOM_ID_TAKEN", "error" to "ID khusus sudah dipakai.")
            if (c.changes >= 2) reject(429, "CUSTOM_ID_LIMIT", "error" to "ID khusus hanya bisa diubah 2x per periode aktif.")
            c.code = code
            c.changes++
            customIdReply(id)
        }
        "GET /api/public/announcements" -> d.ok("announcements" to announcements)
        // Tests play the server: publish announcements, give an account a new custom ID period, change its photo path.
        "POST /__stub/announcements" -> { announcements = r.body.optJSONArray("announcements") ?: JSONArray(); d.ok() }
        "POST /__stub/custom-id" -> {
            val a = d.known(r)
            customIds[a.id] = CustomId(r.body.optBoolean("lifetime"), r.str("expire_at").ifEmpty { null }, customIds[a.id]?.code.orEmpty())
            customIdReply(a.id)
        }
        "POST /__stub/avatar" -> { d.known(r).avatarPath = r.str("avatar_path"); d.ok() }
        "POST /__stub/image-requests" -> d.ok("names" to JSONArray(imageRequests))
        else -> images.entries.firstOrNull { r.method == "GET" && r.path.startsWith(it.key) }?.let { (dir, names) -> image(r.path.removePrefix(dir), names) }
    }

    private fun seedFiles(list: String, key: String): Set<String> {
        val a = root.optJSONArray(list) ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }.filterNot { it.isNull(key) }.map { it.optString(key).substringAfterLast('/') }.toSet()
    }

    private fun customIdReply(id: Int): MockResponse {
        val c = customIds[id]
        return d.ok("can_set" to (c != null), "active" to (c?.active == true), "lifetime" to (c?.lifetime == true), "expire_at" to c?.expireAt, "code" to c?.code.orEmpty())
    }

    /** A square in a colour of its own for each file name. */
    private fun image(name: String, names: Set<String>): MockResponse {
        imageRequests += name
        if (name.isEmpty() || name !in names) reject(404, "NOT_FOUND")
        val img = BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(name.hashCode() and 0xFFFFFF); fillRect(0, 0, SIZE, SIZE) }
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }

    private companion object {
        const val SIZE = 64
    }
}
