package ru.welrevik.app

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Самообновление приложения. */
object Updater {

    private const val TAG = "WelrevikUpdater"

    /**
     * The response must hold versionCode plus an apk or page URL. The JVM system property
     * welrevik.update.url, read at each check, points it elsewhere.
     */
    val LATEST_URL =
        "https://download.updates.example/api/latest?pkg=ru.welrevik.app"

    data class Latest(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val size: Long,
    )

    /**
     * A stalled server ends the background check after these timeouts instead of blocking the
     * thread.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Возвращает сведения о свежей версии, если она новее той, что установлена. */
    fun fetchNewer(): Latest? {
        // Any network, HTTP or parse failure yields null, so callers simply offer nothing.
        return try {
            val req = Request.Builder()
                .url(System.getProperty("welrevik.update.url", LATEST_URL))
                .header("User-Agent", "WelrevikApp/Android")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "latest HTTP ${resp.code}")
                    return null
                }
                // An empty body gives null. Malformed JSON or a missing versionCode throws and is
                // caught below.
                val json = JSONObject(resp.body?.string() ?: return null)
                val latest = Latest(
                    versionCode = json.getInt("versionCode"),
                    versionName = json.optString("versionName", ""),
                    apkUrl = json.optString("apk")
                        .ifBlank { json.optString("page") },
                    size = json.optLong("size", 0),
                )
                // apk falls back to page. If both are blank, no update is offered.
                if (latest.apkUrl.isBlank()) return null
                // 4 — versionCode текущей сборки
                if (latest.versionCode > 4) latest else null
            }
        } catch (e: Exception) {
            Log.w(TAG, "update check failed: $e")
            null
        }
    }
}
