/*
 * Checks for app updates once per process. check() starts a coroutine in the activity's lifecycle
 * scope and fetches and parses version.json off the main thread through one shared OkHttp client.
 * It compares the remote versionCode with the installed one and, only if the remote is higher,
 * shows a dialog that opens the APK link. Any fetch or parse failure becomes null, which ends the
 * coroutine silently.
 */
package com.study.kaoyanbuddy

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 应用内更新检测：拉取服务器上的 version.json，
 * versionCode 高于当前安装版本时弹窗提示，确认后跳转浏览器下载 APK。
 * 全程失败静默。
 */
object UpdateChecker {

    private const val VERSION_URL = "https://app-updates.example/version.json"

    /** 设置项 update_url（SharedPreferences "app_settings"）可指向其它服务器，未设置时为 VERSION_URL。 */
    private fun versionUrl(context: Context): String =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("update_url", null) ?: VERSION_URL

    /** 每个进程只检测一次（force 除外）。 */
    private var checkedThisSession = false

    /**
     * The 8-second limits apply to connecting and to each read, not to the whole call.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    fun check(activity: ComponentActivity, force: Boolean = false) {
        if (checkedThisSession && !force) return
        // The flag is set before the fetch, so a failed or cancelled check still counts and is not
        // retried until force or a new process.
        checkedThisSession = true
        // The lifecycle scope cancels this coroutine when the activity is destroyed.
        activity.lifecycleScope.launch {
            val remote = withContext(Dispatchers.IO) { fetchRelease(versionUrl(activity)) } ?: return@launch
            val packageInfo = activity.packageManager
                .getPackageInfo(activity.packageName, 0)
            @Suppress("DEPRECATION")
            val current = if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode.toInt()
            else packageInfo.versionCode
            // An equal code shows no dialog (remote 42, installed 42 returns). A finishing
            // activity gets none either.
            if (remote.versionCode <= current || activity.isFinishing) return@launch
            AlertDialog.Builder(activity)
                .setTitle("发现新版本 ${remote.versionName}")
                .setMessage(remote.notes.ifBlank { "新版本已发布，建议更新后使用。" })
                .setNegativeButton("稍后", null)
                .setPositiveButton("前往更新") { _, _ ->
                    try {
                        // Failures such as no app able to open the URL are swallowed.
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(remote.apkUrl))
                        )
                    } catch (_: Throwable) {
                    }
                }
                .show()
        }
    }

    private data class Release(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String,
    )

    private fun fetchRelease(url: String): Release? = try {
        val resp = client.newCall(Request.Builder().url(url).get().build()).execute()
        resp.use {
            // An HTTP error status gives null, and use() still closes the response on this early
            // return.
            if (!it.isSuccessful) return null
            // A missing body becomes "", which JSONObject rejects, so the catch returns null. A
            // missing versionCode, versionName or apkUrl also throws, but a missing notes becomes
            // "", and the dialog's default text replaces it.
            val json = JSONObject(it.body?.string().orEmpty())
            Release(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apkUrl"),
                notes = json.optString("notes"),
            )
        }
    } catch (_: Throwable) {
        null
    }
}
