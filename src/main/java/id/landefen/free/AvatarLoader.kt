/*
 * Loads avatar and channel-logo images into ImageViews, keeping decoded bitmaps in a shared
 * in-memory LRU cache keyed by the resolved URL. A path is first turned into a full URL. A cache
 * hit is applied at once; a miss shows the placeholder and starts a coroutine that downloads and
 * decodes on the IO dispatcher, then applies the result on the caller's scope. The view's tag
 * holds the URL it currently expects, so late results for a recycled view are dropped.
 */
package id.landefen.free

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import id.landefen.free.net.ApiConfig
import id.landefen.free.net.TlsCompat
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Strategi decode: decode bounds dulu (cheap), hitung inSampleSize agar
// gambar tidak di-decode lebih besar dari ukuran tampil, lalu decode ulang.
// Ini mencegah OOM pada gambar besar di layar kecil/kualitas rendah.
object AvatarLoader {
    /**
     * Measured in KiB, matching sizeOf below, so the cache gets one eighth of the heap limit; for
     * example, a 256 MiB limit gives 262144 KiB and a 32768 KiB cache.
     */
    private val maxMemory  = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    private val cacheSize  = maxMemory / 8
    private val cache      = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, bitmap: Bitmap) = bitmap.byteCount / 1024
    }

    // ── Public API ───────────────────────────────────────────────────────────

    private const val API_BASE = "https://api.example"

    /**
     * Blank input gives "", which load treats as "show placeholder". Absolute URLs pass through
     * unchanged. Leading-slash and "api/" paths are joined to API_BASE. "channels/bg/" paths get
     * an "/api/" prefix. Anything else goes to ApiConfig.
     */
    fun resolveUrl(path: String): String {
        val p = path.trim()
        if (p.isBlank()) return ""
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        if (p.startsWith("/")) return "$API_BASE$p"
        // path relatif tanpa leading "/" (mis. "api/uploads/...") — join langsung ke scheme+host.
        if (p.startsWith("api/")) return "$API_BASE/$p"
        if (p.startsWith("channels/bg/")) return "$API_BASE/api/$p"
        return ApiConfig.profileAvatarUrl(p)
    }

    /**
     * Uses the same rules as resolveUrl; only the final fallback differs.
     */
    fun resolveChannelLogoUrl(path: String): String {
        val p = path.trim()
        if (p.isBlank()) return ""
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        if (p.startsWith("/")) return "$API_BASE$p"
        if (p.startsWith("api/")) return "$API_BASE/$p"
        if (p.startsWith("channels/bg/")) return "$API_BASE/api/$p"
        return ApiConfig.channelLogoUrl(p)
    }

    /**
     * Setting the tag to null on a blank URL makes any earlier in-flight fetch for this view fail
     * the tag check and be discarded.
     */
    fun load(view: ImageView, path: String, scope: CoroutineScope, circular: Boolean = true) {
        val url = resolveUrl(path)
        if (url.isBlank()) {
            showPlaceholder(view)
            view.tag = null
            return
        }

        view.tag = url
        // A cache hit is applied synchronously and skips the placeholder, so there is no flicker.
        cache.get(url)?.let { bmp -> applyBitmap(view, bmp, circular); return }

        showPlaceholder(view)
        scope.launch {
            // A null result from a failed fetch or decode leaves the placeholder in place.
            val bitmap = withContext(Dispatchers.IO) { fetchAndDecode(url) } ?: return@launch
            // View bisa sudah didaur ulang untuk URL lain selama unduhan berjalan
            if (view.tag != url) return@launch
            applyBitmap(view, bitmap, circular)
        }
    }

    /**
     * Shares the bitmap cache with load, since entries are keyed only by resolved URL. Logos
     * default to square.
     */
    fun loadChannelLogo(view: ImageView, path: String, scope: CoroutineScope, circular: Boolean = false) {
        val url = resolveChannelLogoUrl(path)
        if (url.isBlank()) {
            showPlaceholder(view)
            view.tag = null
            return
        }

        view.tag = url
        cache.get(url)?.let { bmp -> applyBitmap(view, bmp, circular); return }

        showPlaceholder(view)
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) { fetchAndDecode(url) } ?: return@launch
            if (view.tag != url) return@launch
            applyBitmap(view, bitmap, circular)
        }
    }
    // ── Internal ─────────────────────────────────────────────────────────────

    private fun fetchAndDecode(url: String): Bitmap? {
        // Any exception, such as a malformed URL, a timeout, an HTTP error or a decode failure,
        // becomes null.
        return runCatching {
            val conn = URL(url).openConnection().apply {
                connectTimeout = 6_000
                readTimeout    = 6_000
                // Pakai socket factory TLS lama bila tersedia (hanya untuk HTTPS).
                (this as? HttpsURLConnection)?.let { https ->
                    TlsCompat.legacySocketFactoryOrNull()?.let { factory ->
                        https.sslSocketFactory = factory
                    }
                }
            }
            // The whole body is held in memory so the same bytes can be decoded twice.
            val bytes = conn.getInputStream().use { it.readBytes() }

            // Pass 1: decode bounds saja (cheap, no pixel allocation)
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)

            // Hitung sampleSize agar bitmap tidak di-decode jauh lebih besar dari 512px.
            val MAX_DIM = 512
            // For example, a 2000x1500 image gives halves of 1000 and 750. Both are at least 512,
            // so the size becomes 2; then 750/2 = 375 < 512 stops the loop, and the image decodes
            // at 1000x750.
            opts.inSampleSize = calculateInSampleSize(opts, MAX_DIM, MAX_DIM)
            opts.inJustDecodeBounds = false

            // Pass 2: decode downsampled (hemat memori)
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            // Only successful decodes are cached, so a failed URL is retried on the next load.
            if (bmp != null) cache.put(url, bmp)
            bmp
        }.getOrNull()
    }

    /**
     * Returns a power of two, doubling while both halved dimensions divided by it still reach the
     * requested size; images already within the bounds get 1.
     */
    private fun calculateInSampleSize(
        opts: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        val height = opts.outHeight
        val width  = opts.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfH = height / 2
            val halfW = width  / 2
            while (halfH / inSampleSize >= reqHeight && halfW / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun applyBitmap(view: ImageView, bmp: Bitmap, circular: Boolean) {
        if (circular) setCircular(view, bmp) else view.setImageBitmap(bmp)
    }

    private fun showPlaceholder(view: ImageView) {
        view.setImageResource(R.drawable.ic_avatar_placeholder)
    }

    /**
     * The drawable crops the bitmap to a circle at draw time, so the cached bitmap itself stays
     * unchanged.
     */
    private fun setCircular(view: ImageView, bmp: Bitmap) {
        val d = RoundedBitmapDrawableFactory.create(view.resources, bmp)
        d.isCircular = true
        view.setImageDrawable(d)
    }
}
