/*
 * Backs the settings screen by mirroring stored user preferences as StateFlows and writing changes
 * back through UserPreferences on viewModelScope. Screen-only state, such as export progress, the
 * snackbar text and the PNG toggle, lives in a private MutableStateFlow exposed read-only as ui.
 * Reminder changes are saved first and then passed to ReminderScheduler within the same coroutine.
 * Exports write a timestamped file under cacheDir/exports on the IO dispatcher and turn it into a
 * FileProvider Uri, which goes to a callback or to shareExportedFile. The exporting flag brackets
 * that work, and any failure becomes a snackbar message.
 */
package com.study.kaoyanbuddy.ui.settings

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.study.kaoyanbuddy.ai.AiRepository
import com.study.kaoyanbuddy.data.StudyRepository
import com.study.kaoyanbuddy.data.db.KaoyanDatabase
import com.study.kaoyanbuddy.data.prefs.UserPreferences
import com.study.kaoyanbuddy.export.StudyDocxExporter
import com.study.kaoyanbuddy.export.StudyJsonExporter
import com.study.kaoyanbuddy.notify.TimerNotificationHelper
import com.study.kaoyanbuddy.work.ReminderScheduler
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel(
    application: Application,
    private val repository: StudyRepository,
    private val aiRepository: AiRepository
) : AndroidViewModel(application) {

    /**
     * Built on the Application context, so holding it in the ViewModel does not retain an
     * Activity.
     */
    private val prefs = UserPreferences(application)

    // ── 公共偏好（开即响应式 StateFlow） ──
    val reminderEnabled: StateFlow<Boolean> =
        prefs.reminderEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    /**
     * Each preference flow is collected only while the UI subscribes, and stays active for 5
     * seconds after the last subscriber leaves, for example across a rotation. Until the first
     * stored value arrives it shows the given initial value, here 20.
     */
    val reminderHour: StateFlow<Int> =
        prefs.reminderHour.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 20)
    val reminderMinute: StateFlow<Int> =
        prefs.reminderMinute.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val islandStyleTimer: StateFlow<Boolean> =
        prefs.islandStyleTimer.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    /**
     * Reads 180 minutes, three hours, until the stored target loads.
     */
    val dailyTargetMinutes: StateFlow<Int> =
        prefs.dailyTargetMinutes.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 180)
    /** 考研日 epochDay，-1=未设。 */
    val examEpochDay: StateFlow<Long> =
        prefs.examEpochDay.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), -1L)

    /**
     * Not persisted: it lasts only as long as this ViewModel.
     */
    private val _ui = MutableStateFlow(SettingsUiState())
    val ui: StateFlow<SettingsUiState> = _ui.asStateFlow()

    /**
     * The preference write finishes before ReminderScheduler is called, because both run in order
     * inside one coroutine.
     */
    fun setReminderEnabled(v: Boolean) {
        viewModelScope.launch {
            prefs.setReminderEnabled(v)
            // 立即应用闹钟装卸（无需改时间）
            if (v) ReminderScheduler.scheduleNext(getApplication())
            else ReminderScheduler.cancel(getApplication())
        }
    }

    /**
     * Hour and minute are saved as given, with no range check, and then rescheduled.
     */
    fun setReminderTime(hour: Int, minute: Int) {
        viewModelScope.launch {
            prefs.setReminderTime(hour, minute)
            // 立即按新时间重排
            ReminderScheduler.scheduleNext(getApplication())
        }
    }

    /** 00:00 表示使用默认提醒时间：恢复偏好默认值 20:00 并重排。 */
    fun useSystemReminderDefault() {
        // Goes through setReminderTime so the reset also reschedules; 20 and 0 match the initial
        // values of reminderHour and reminderMinute.
        setReminderTime(20, 0)
    }

    fun setIslandStyle(v: Boolean) {
        viewModelScope.launch { prefs.setIslandStyleTimer(v) }
    }

    fun setDailyTargetMinutes(min: Int) {
        viewModelScope.launch { prefs.setDailyTargetMinutes(min) }
    }

    /**
     * examEpochDay treats -1 as unset, but clearing goes through clearExamDay rather than through
     * this setter.
     */
    fun setExamDay(epochDay: Long) {
        viewModelScope.launch { prefs.setExamEpochDay(epochDay) }
    }

    /** 按当前计时通知风格发一条测试通知。 */
    fun sendTestIslandNotification() {
        // The style is read once with first() from the stored preference, not from the
        // islandStyleTimer StateFlow, so it is current even when no UI is collecting.
        viewModelScope.launch {
            TimerNotificationHelper(getApplication<Application>()).update(
                running = true,
                elapsedMs = 0L,
                subjectTag = "测试通知",
                asIsland = prefs.islandStyleTimer.first(),
                countdownMs = null,
            )
        }
    }

    /**
     * Kept only in ui, not in prefs, so it falls back to the SettingsUiState default when the
     * ViewModel is recreated; exportJson reads it.
     */
    fun setAttachPng(v: Boolean) {
        _ui.update { it.copy(attachPngInJson = v) }
    }

    fun clearExamDay() {
        viewModelScope.launch { prefs.clearExamDay() }
    }

    /** 清空全部数据（不可逆）。 */
    fun wipeAllData(onDone: () -> Unit) {
        // Both clears run on IO before the snackbar; if either throws, the coroutine fails and
        // neither the snackbar nor onDone runs.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.wipeAllData()
                aiRepository.clearAll()
            }
            _ui.update { it.copy(snackbar = "已清空全部数据") }
            onDone()
        }
    }

    /**
     * Resets the snackbar to null so a message already shown is not emitted again by the
     * StateFlow.
     */
    fun consumeSnackbar() {
        _ui.update { it.copy(snackbar = null) }
    }

    /**
     * 一键导出：写入缓存目录下的 .xls，返回 FileProvider Uri。失败返回 null。
     */
    fun exportExcelThen(callback: (Uri?) -> Unit) {
        viewModelScope.launch {
            _ui.update { it.copy(exporting = true) }
            val uri = withContext(Dispatchers.IO) {
                try {
                    val ctx = getApplication<Application>()
                    val dir = File(ctx.cacheDir, "exports").apply { mkdirs() }
                    // The millisecond timestamp gives each export a distinct name, such as
                    // kaoyan_export_<millis>.xls; mkdirs does nothing when the folder already
                    // exists.
                    val file = File(dir, "kaoyan_export_${System.currentTimeMillis()}.xls")
                    FileOutputStream(file).use { repository.exportFullExcel(it) }
                    // getUriForFile throws IllegalArgumentException when no provider with this
                    // authority covers the file, which lands in the catch and yields null.
                    FileProvider.getUriForFile(
                        ctx, "${ctx.packageName}.fileprovider", file
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            // exporting is cleared on both success and failure, before the snackbar and the
            // callback.
            _ui.update { it.copy(exporting = false) }
            // callback is invoked either way, so on failure it receives null after the snackbar is
            // set.
            if (uri == null) {
                _ui.update { it.copy(snackbar = "导出失败，请重试") }
            }
            callback(uri)
        }
    }

    /** 错题本（WRONG 笔记）导出为 .docx 并分享。 */
    fun exportDocx(ctx: Context) {
        // Only notes tagged "WRONG" are exported; first() takes one snapshot of the observed flow.
        exportAndShare(ctx, "kaoyan_wrong_book", "docx", DOCX_MIME) { out ->
            StudyDocxExporter.export(out, repository.observeNotes("WRONG").first())
        }
    }

    /** 全部数据导出为 JSON 并分享；includeImages 或保留 PNG 开关打开时内嵌笔记图片（base64）。 */
    fun exportJson(ctx: Context, includeImages: Boolean) {
        // Read once before launching, so toggling the PNG switch later does not change an export
        // already started.
        val inlineImages = includeImages || _ui.value.attachPngInJson
        exportAndShare(ctx, "kaoyan_backup", "json", "application/json") { out ->
            val db = KaoyanDatabase.get(getApplication<Application>())
            // Conversations are loaded once and reused, so the exported messages belong to exactly
            // the listed conversations, flattened in conversation order.
            val conversations = aiRepository.conversationsOnce()
            StudyJsonExporter.export(
                output = out,
                sessions = db.studySessionDao().getAllOnce(),
                plans = db.studyPlanDao().getAllOnce(),
                planProgress = db.planDailyProgressDao().getAllOnce(),
                notes = db.studyNoteDao().getAllOnce(),
                checkIns = db.checkInDao().observeAll().first(),
                conversations = conversations,
                messages = conversations.flatMap { aiRepository.messages(it.id).first() },
                inlineImages = inlineImages,
            )
        }
    }

    /** 同 exportExcelThen：写入 cacheDir/exports，成功后经系统分享面板发出。 */
    private fun exportAndShare(
        ctx: Context,
        baseName: String,
        extension: String,
        mimeType: String,
        write: suspend (OutputStream) -> Unit,
    ) {
        // Follows the same steps as exportExcelThen, but the writer runs inside use, so the stream
        // is closed even if write throws.
        viewModelScope.launch {
            _ui.update { it.copy(exporting = true) }
            val uri = withContext(Dispatchers.IO) {
                try {
                    val app = getApplication<Application>()
                    val dir = File(app.cacheDir, "exports").apply { mkdirs() }
                    // For example, baseName kaoyan_backup with extension json gives
                    // kaoyan_backup_<millis>.json.
                    val file = File(dir, "${baseName}_${System.currentTimeMillis()}.$extension")
                    FileOutputStream(file).use { write(it) }
                    FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            // Unlike exportExcelThen there is no callback: success goes to shareExportedFile with
            // the given MIME type, and failure only sets the snackbar.
            _ui.update { it.copy(exporting = false) }
            if (uri == null) {
                _ui.update { it.copy(snackbar = "导出失败，请重试") }
            } else {
                shareExportedFile(ctx, uri, mimeType)
            }
        }
    }

    private companion object {
        /**
         * The standard MIME type for Office Open XML word-processing documents.
         */
        const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    }
}
