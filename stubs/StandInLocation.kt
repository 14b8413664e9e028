// Stand-in for the app's backend servers (for tests and local runs), not the real service.
package id.landefen.free.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/** Location options, the location an account must give at login, and its location privacy. */
class StandInLocation(private val d: StandInDispatcher) {
    private class Place(val country: String, val province: String, val city: String) {
        val label get() = "$city, ${province.ifBlank { country }}"
    }
    private class Privacy(var mode: String = "real", var manual: Place? = null)

    private val seed = JSONObject(File(StandIn.dir, "seed.json").readText()).getJSONObject("location")
    private val provinces = seed.getJSONArray("provinces")
    private val cities = seed.getJSONArray("cities")
    private val places = mutableMapOf<Int, Place>()
    private val privacy = mutableMapOf<Int, Privacy>()

    init {
        reset()
        d.state.resets += ::reset
    }

    private fun reset() {
        places.clear(); privacy.clear()
        val seeded = seed.getJSONObject("places")
        seeded.keys().forEach { id ->
            val p = seeded.getJSONObject(id)
            places[id.toInt()] = Place(p.getString("country"), p.getString("province"), p.getString("city"))
        }
    }

    private fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    /** The Indonesian province and city, as the options name them; refuses any other pair. */
    private fun indonesian(r: Req): Place {
        val p = objects(provinces).firstOrNull { it.getString("name") == r.str("province") }
        val cityKnown = p != null && (0 until p.getJSONArray("cities").length()).any { p.getJSONArray("cities").getString(it) == r.str("city") }
        if (!cityKnown) reject(400, "INVALID_LOCATION", "error" to "Pilih provinsi dan kota yang tersedia.")
        return Place("ID", r.str("province"), r.str("city"))
    }

    fun route(r: Req): MockResponse? = when ("${r.method} ${r.path}") {
        "GET /api/public/location-options" -> d.ok("provinces" to provinces)
        "GET /api/public/cities" -> {
            val q = r.query("q").orEmpty().trim()
            d.ok("cities" to JSONArray(objects(cities).filter {
                it.getString("country") == r.query("country") && q.isNotEmpty() && it.getString("name").contains(q, ignoreCase = true)
            }))
        }
        "PUT /api/profile/location" -> {
            val a = d.state.accounts.getValue(d.bearer(r).accountId)
            val country = r.str("country").uppercase()
            if (country !in Locale.getISOCountries()) reject(400, "INVALID_LOCATION", "error" to "Pilih negara.")
            val place = if (country == "ID") indonesian(r) else {
                val id = r.body.optInt("city_id", -1)
                val city = objects(cities).firstOrNull {
                    it.getString("country") == country && (it.getInt("id") == id || it.getString("name").equals(r.str("city"), ignoreCase = true))
                } ?: reject(400, "INVALID_LOCATION", "error" to "Pilih kota dari hasil pencarian.")
                Place(country, "", city.getString("name"))
            }
            places[a.id] = place
            a.needsLocation = false
            d.ok("location_text" to place.label)
        }
        "GET /api/profile/location-privacy" -> privacyReply(d.bearer(r).accountId)
        "PUT /api/profile/location-privacy" -> {
            val id = d.bearer(r).accountId
            val p = privacy.getOrPut(id) { Privacy() }
            when (r.str("mode")) {
                "real" -> p.mode = "real"
                "manual" -> { p.manual = indonesian(r); p.mode = "manual" }
                else -> reject(400, "INVALID_MODE", "error" to "Mode lokasi tidak dikenal.")
            }
            privacyReply(id)
        }
        else -> null
    }

    private fun privacyReply(id: Int): MockResponse {
        val p = privacy[id] ?: Privacy()
        val real = places[id]?.label
        return d.ok("mode" to p.mode, "current_location" to real, "public_area_label" to if (p.mode == "manual") p.manual?.label else real)
    }
}
