package com.study.kaoyanbuddy

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.study.kaoyanbuddy.ai.AiProvider
import com.study.kaoyanbuddy.ai.AiProviderConfig
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start: boots KaoyanApp and MainActivity with Robolectric as the host, visits every screen
 * as a user would and writes a PNG of each under target/screens/. -Dkaoyan.updateUrl points the update
 * check at another server, -Dkaoyan.aiBaseUrl (with -Dkaoyan.aiKey) the AI settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class ScreenTourTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val out = File("target/screens").apply { mkdirs() }

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun shot(name: String) {
        rule.waitForIdle()
        scenario.onActivity { save(it.window.decorView, name) }
    }

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(out, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }

    @Test
    fun visitsEveryScreen() {
        val app = ApplicationProvider.getApplicationContext<KaoyanApp>()
        System.getProperty("kaoyan.updateUrl")?.let {
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("update_url", it).commit()
        }
        System.getProperty("kaoyan.aiBaseUrl")?.let {
            app.aiRepository.saveConfig(AiProviderConfig(AiProvider.OPENAI_COMPATIBLE, it, "stub-model"), System.getProperty("kaoyan.aiKey", "local-key"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            scenario = it
            shot("home")
            for ((label, name) in listOf("计划" to "plans", "计时" to "timer", "统计" to "stats", "笔记" to "notebook")) {
                rule.onNodeWithText(label).performClick()
                shot(name)
            }
            rule.onNodeWithText("统计").performClick()
            rule.onNodeWithTag("stats_settings").performClick()
            shot("settings")
            rule.onNodeWithText("首页").performClick()
            rule.onNodeWithTag("home_open_ai").performClick()
            shot("ai")
            rule.onNodeWithText("AI 设置").performClick()
            shot("ai_settings")
            rule.onNodeWithText("使用教程").performClick()
            shot("ai_tutorial")
            if (System.getProperty("kaoyan.updateUrl") != null) {
                var dialog: AlertDialog? = null
                repeat(50) {
                    shadowOf(Looper.getMainLooper()).idle()
                    dialog = ShadowDialog.getLatestDialog() as? AlertDialog
                    if (dialog == null) Thread.sleep(100)
                }
                println("update dialog: ${dialog?.let { shadowOf(it).title } ?: "none"}")
                dialog?.window?.decorView?.let { save(it, "update_dialog") }
            }
        }
        assertTrue(File(out, "ai_tutorial.png").length() > 0)
    }
}
