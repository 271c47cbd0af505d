package com.study.kaoyanbuddy

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    /** Runs the check against a server answering [code] with [body]; returns the dialog shown, if any. */
    private fun check(code: Int, body: String): Pair<MainActivity, AlertDialog?> {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(code).setBody(body)
        }
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit().putString("update_url", server.url("/version.json").toString()).commit()
        ShadowDialog.reset()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        UpdateChecker.check(activity, force = true)
        var dialog: AlertDialog? = null
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            dialog = dialog ?: ShadowDialog.getLatestDialog() as? AlertDialog
            if (dialog == null) Thread.sleep(50)
        }
        server.shutdown()
        return activity to dialog
    }

    @Test
    fun higherVersionShowsDialogThatOpensTheApk() {
        val (activity, dialog) = check(200, """{"versionCode":2,"versionName":"1.1","apkUrl":"http://127.0.0.1/app.apk"}""")
        assertEquals("发现新版本 1.1", shadowOf(dialog!!).title)
        while (shadowOf(activity).nextStartedActivity != null) Unit
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://127.0.0.1/app.apk", opened.dataString)
    }

    @Test
    fun equalVersionOrFailureShowsNothing() {
        assertNull(check(200, """{"versionCode":1,"versionName":"1.0","apkUrl":"x"}""").second)
        assertNull(check(500, "oops").second)
        assertNull(check(200, """{"versionName":"2.0"}""").second)
    }
}
