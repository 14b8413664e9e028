// Stand-in for the app's backend servers (for tests and local runs), not the real service.
package id.landefen.free.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The Settings Info menus: the extra menu config and the internal pages, seeded from "app_menu". */
class StandInAppMenu(private val d: StandInDispatcher) {
    private val seed = JSONObject(File(StandIn.dir, "seed.json").readText()).getJSONObject("app_menu")
    private var menus: JSONArray = seed.getJSONArray("extra_menus")

    init { d.state.resets += { menus = seed.getJSONArray("extra_menus") } }

    fun route(r: Req): MockResponse? = when {
        r.method == "GET" && r.path == "/api/app/menu-config" -> d.ok("extra_menus" to menus)
        r.method == "GET" && r.path.startsWith(PAGES) -> {
            val page = seed.getJSONObject("pages").optJSONObject(r.path.removePrefix(PAGES))
            if (page == null) d.json(404, "error" to "Halaman tidak ditemukan.", "code" to "PAGE_NOT_FOUND")
            else d.ok("title" to page.optString("title"), "content" to page.optString("content"))
        }
        // A test sets the menus the config lists (an empty list for no extras).
        r.method == "POST" && r.path == "/__stub/app-menu" -> {
            menus = r.body.optJSONArray("extra_menus") ?: JSONArray()
            d.ok("extra_menus" to menus)
        }
        else -> null
    }

    private companion object { const val PAGES = "/api/app/menu-pages/" }
}
