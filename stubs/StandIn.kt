// Stand-in for the app's backend servers (for tests and local runs), not the real service.
package id.landefen.free.stub

import okhttp3.mockwebserver.MockWebServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIn {
    /** The address that stubs/hosts gives the server names (127.0.0.1 unless a local copy says otherwise). */
    val HOST: String by lazy {
        File(dir, "hosts").readLines().firstOrNull { "backend.example" in it }?.trim()?.substringBefore(' ') ?: "127.0.0.1"
    }
    const val PORT = 443
    val dir: File get() = File(System.getProperty("standin.dir") ?: "stubs")
    private var started = false

    @Synchronized
    fun ensureStarted() {
        if (started) return
        val server = MockWebServer()
        server.useHttps(sslContext().socketFactory, false)
        server.dispatcher = StandInDispatcher(StandInState(File(dir, "seed.json")))
        try {
            server.start(InetAddress.getByName(HOST), PORT)
        } catch (e: BindException) {
            runCatching { server.shutdown() }
            if (!listening()) throw e // bind refused but nobody is serving: a real failure
        }
        started = true
    }

    private fun listening() =
        runCatching { Socket().use { it.connect(InetSocketAddress(HOST, PORT), 1000) } }.isSuccess

    private fun sslContext(): SSLContext {
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("JKS")
        File(dir, "keystore.jks").inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, pass)
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}

fun main() {
    StandIn.ensureStarted()
    println("stand-in listening on ${StandIn.HOST}:${StandIn.PORT}")
    Thread.currentThread().join()
}
