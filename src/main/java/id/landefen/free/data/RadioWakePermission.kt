package id.landefen.free.data

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

object RadioWakePermission {
    /**
     * Lowercasing makes the match independent of how the build string is cased.
     */
    fun isXiaomi(): Boolean = Build.MANUFACTURER.lowercase() in setOf("xiaomi", "redmi", "poco")

    /** Cek op OEM 10020 (tampil di layar kunci) lewat refleksi; bila gagal dibaca dianggap diizinkan. */
    fun lockScreenAllowed(context: Context): Boolean {
        // Other manufacturers are never checked and always count as allowed.
        if (!isXiaomi()) return true
        return runCatching {
            val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Any failure, such as a missing method, the cast or the invoke, falls through to
            // getOrDefault.
            val check = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow", Int::class.java, Int::class.java, String::class.java,
            )
            check.invoke(ops, 10020, android.os.Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED
        }.onFailure { Log.w("PttWake", "OEM lock-screen permission cannot be inspected", it) }
            .getOrDefault(true)
    }

    /**
     * Both conditions must hold. Failure of either reports not ready.
     */
    fun ready(context: Context): Boolean =
        FloatingPttController.permitted(context) && lockScreenAllowed(context)

    /**
     * This only builds the intent. It resolves only where that package handles the action.
     */
    fun settingsIntent(context: Context): Intent =
        Intent("miui.intent.action.APP_PERM_EDITOR")
            .setPackage("com.miui.securitycenter")
            .putExtra("extra_package_uid", android.os.Process.myUid())
            .putExtra("extra_pkgname", context.packageName)
}
