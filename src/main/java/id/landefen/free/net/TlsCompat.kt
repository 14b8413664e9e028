package id.landefen.free.net

import javax.net.ssl.SSLSocketFactory
import okhttp3.OkHttpClient

/** minSdk 24 has TLS 1.2 enabled, so clients keep the platform defaults and no legacy factory is needed. */
object TlsCompat {
    fun legacySocketFactoryOrNull(): SSLSocketFactory? = null
    fun apply(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder
}
