package id.landefen.free

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import id.landefen.free.data.PttManager
import id.landefen.free.stub.StandIn
import kotlinx.coroutines.cancel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stand-in, fresh for each test; tests use it only to play the server's or a peer's side. */
object Server {
    private val client = OkHttpClient()

    /**
     * Also clears the app's stored preferences, which Robolectric keeps from one test to the next, and
     * powers off the radio engine, one object for the whole run.
     */
    fun reset() {
        // Robolectric destroys no activity between tests: those of earlier tests stop acting on the shared engine.
        val app = RuntimeEnvironment.getApplication()
        activities.filter { it.application !== app }.onEach { it.lifecycleScope.cancel(); it.viewModelStore.clear() }.let(activities::removeAll)
        app.unregisterActivityLifecycleCallbacks(created)
        app.registerActivityLifecycleCallbacks(created)
        PttManager.disconnect()
        PttManager._authExpired.value = false
        StandIn.ensureStarted()
        stub("reset")
        listOf("rakom", "floating_ptt").forEach {
            RuntimeEnvironment.getApplication().getSharedPreferences(it, 0).edit().clear().commit()
        }
    }

    private val activities = mutableListOf<ComponentActivity>()
    private val created = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, b: Bundle?) { activities += a as ComponentActivity }
        override fun onActivityStarted(a: Activity) = Unit
        override fun onActivityResumed(a: Activity) = Unit
        override fun onActivityPaused(a: Activity) = Unit
        override fun onActivityStopped(a: Activity) = Unit
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
        override fun onActivityDestroyed(a: Activity) = Unit
    }

    fun stub(route: String, vararg fields: Pair<String, Any?>): JSONObject = call("POST", "/__stub/$route", JSONObject(fields.toMap()))

    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null, host: String = "backend.example"): JSONObject {
        val request = Request.Builder().url("https://$host$path")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        return client.newCall(request).execute().use { JSONObject(it.body!!.string().ifBlank { "{}" }) }
    }

    /** A second device on the radio: logs the seeded account in and opens its own socket (stubs/StandInRadio.kt). */
    fun radio(email: String, listener: WebSocketListener = object : WebSocketListener() {}, query: String = ""): WebSocket {
        val token = call("POST", "/api/auth/login", JSONObject().put("email", email).put("password", "rahasia123")).getString("ws_token")
        return client.newWebSocket(Request.Builder().url("wss://platform.example/ws?token=$token$query").build(), listener)
    }
}

/** Runs the main looper until the condition holds, while the stand-in answers on other threads. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/** The first view under root that shows exactly this text. */
fun View.withText(text: String): TextView? = when (this) {
    is TextView -> takeIf { it.text?.toString() == text }
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}
