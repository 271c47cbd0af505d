/*
 * Shows the settings screen: it reads preference flows and a UI state flow from a
 * SettingsViewModel, lays them out as titled cards in a scrolling column, and sends each edit back
 * through the view model's setters. The text fields keep local string copies that are reset
 * whenever the matching flow emits, so the stored value replaces any unsaved typing. One-shot
 * messages pass from ui.snackbar into a SnackbarHostState and are consumed after they are shown.
 * Local boolean flags drive the exam-date picker and the wipe confirmation dialog. The wipe flag's
 * MutableState object and the UI State object are handed to SettingsActionButtons.
 */
package com.study.kaoyanbuddy.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.study.kaoyanbuddy.KaoyanApp
import com.study.kaoyanbuddy.ui.KaoyanViewModelFactory
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * These are used only in the about card: both are shown as text, and the email is also what the
 * copy button puts on the clipboard.
 */
private const val OFFICIAL_WEBSITE = "https://www.official.example"
private const val DEVELOPER_EMAIL  = "developer@contact.example"

/**
 * Entry composable for the screen. The caller supplies the view-model factory and navigation
 * callbacks. onOpenAiSettings defaults to a no-op, so the AI button does nothing if a caller
 * leaves it out.
 */
@Composable
fun SettingsRoute(
    factory: KaoyanViewModelFactory,
    onBack: () -> Unit,
    onOpenAiSettings: () -> Unit = {},
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so every
    // recomposition works with the same view model and its flows.
    val vm: SettingsViewModel = viewModel(factory = factory)
    val ctx = LocalContext.current
    // The State object is kept as well as the delegated value because SettingsActionButtons takes
    // the State itself, not a snapshot of it.
    val uiState = vm.ui.collectAsState()
    val ui by uiState

    // These initial values are shown until each flow first emits: reminder on at 20:00, island
    // style on, a 180-minute target, and exam day -1. Every check below uses > 0, so -1 means no
    // exam date.
    val reminderOn by vm.reminderEnabled.collectAsState(initial = true)
    val reminderHour by vm.reminderHour.collectAsState(initial = 20)
    val reminderMinute by vm.reminderMinute.collectAsState(initial = 0)
    val islandStyle by vm.islandStyleTimer.collectAsState(initial = true)
    val dailyTargetMinutes by vm.dailyTargetMinutes.collectAsState(initial = 180)
    val examEpochDay by vm.examEpochDay.collectAsState(initial = -1L)

    var showExamPicker by remember { mutableStateOf(false) }
    // Held as a MutableState object rather than only through delegation, because the same object
    // is passed to SettingsActionButtons and the dialog below reads it.
    val wipeConfirmState = remember { mutableStateOf(false) }
    var showWipeConfirm by wipeConfirmState
    // Keying remember on the stored value rebuilds the field text when that value changes. For
    // example, a stored hour of 20 seeds the field with "20".
    var hourInput by remember(reminderHour) { mutableStateOf(reminderHour.toString()) }
    var minInput by remember(reminderMinute) { mutableStateOf(reminderMinute.toString()) }
    var dailyTargetInput by remember(dailyTargetMinutes) { mutableStateOf(dailyTargetMinutes.toString()) }
    // Remembered so the snackbar queue and any visible snackbar survive recomposition.
    val snackbar = remember { SnackbarHostState() }

    // The effect restarts only when the snackbar value changes; each non-null value is cleared
    // once shown, so a later identical message can fire again.
    LaunchedEffect(ui.snackbar) {
        val msg = ui.snackbar ?: return@LaunchedEffect
        snackbar.showSnackbar(msg)
        // showSnackbar suspends until the message is dismissed or times out, so consumeSnackbar
        // runs only afterwards. If a new message arrives first, this coroutine is cancelled and
        // this call is skipped; the restarted effect consumes the newer message instead.
        vm.consumeSnackbar()
    }
    // After composition, each emission of a stored value overwrites the field text and drops any
    // unsaved edit. Saving "07" stores 7, and once the flow emits 7 the field shows "7".
    LaunchedEffect(reminderHour) { hourInput = reminderHour.toString() }
    LaunchedEffect(reminderMinute) { minInput = reminderMinute.toString() }
    LaunchedEffect(dailyTargetMinutes) { dailyTargetInput = dailyTargetMinutes.toString() }

    // In the content Column, the scaffold padding and the 18dp side margins are applied outside
    // verticalScroll, so they stay fixed. The 28dp bottom padding comes after the scroll, so it is
    // part of the scrolled content and leaves space below the last card.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "\u8bbe\u7f6e",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "\u8fd4\u56de")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 18.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 28.dp),
        ) {
            SectionTitle("\u5b66\u4e60\u76ee\u6807")
            SettingsCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The input keeps digits only and at most four characters, so the largest
                    // enterable target is 9999. Clearing the field leaves an empty string, which
                    // toIntOrNull turns into null.
                    OutlinedTextField(
                        value = dailyTargetInput,
                        onValueChange = { dailyTargetInput = it.filter { ch -> ch.isDigit() }.take(4) },
                        label = { Text("\u6bcf\u65e5\u76ee\u6807\u5b66\u4e60\uff08\u5206\u949f\uff09") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(12.dp))
                    // The button is enabled only while the text parses; onClick parses again and
                    // returns early anyway. A value such as "0000" parses to 0 and is passed to
                    // setDailyTargetMinutes unchanged.
                    Button(
                        onClick = {
                            val value = dailyTargetInput.toIntOrNull() ?: return@Button
                            vm.setDailyTargetMinutes(value)
                        },
                        enabled = dailyTargetInput.toIntOrNull() != null,
                    ) {
                        Text("\u4fdd\u5b58")
                    }
                }
                Text(
                    text = "\u5f71\u54cd\u9996\u9875\u8fdb\u5ea6\u73af\u4e0e\u5bf9\u6bd4\u6bd4\u4f8b\uff0c\u9ed8\u8ba4 180 \u5206\u949f\u3002",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label is recomputed only when examEpochDay changes. Positive epoch days
                    // are formatted as yyyy-MM-dd; zero and negative values, including the -1
                    // initial value, give the unset label.
                    val examDateLabel = remember(examEpochDay) {
                        if (examEpochDay > 0)
                            "\u8003\u8bd5\u65e5\u671f\uff1a" + LocalDate.ofEpochDay(examEpochDay)
                                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                        else "\u8003\u8bd5\u65e5\u671f\u672a\u8bbe\u7f6e"
                    }
                    Text(
                        text = examDateLabel,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // The clear button appears only when a date is stored, using the same > 0 test
                    // as the label.
                    if (examEpochDay > 0) {
                        TextButton(onClick = { vm.clearExamDay() }) { Text("清除", color = MaterialTheme.colorScheme.error) }
                    }
                    // This only raises the flag; the picker itself is composed after the Scaffold,
                    // further down this function.
                    FilledTonalButton(onClick = { showExamPicker = true }) {
                        Text("\u8bbe\u7f6e")
                    }
                }
            }

            SectionTitle("学习提醒")
            SettingsCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("开启每日提醒", modifier = Modifier.weight(1f))
                    // The switch has no local state: its position follows the flow, so it visibly
                    // flips only after setReminderEnabled is reflected in reminderEnabled.
                    Switch(
                        checked = reminderOn,
                        onCheckedChange = { vm.setReminderEnabled(it) },
                    )
                }
                Text(
                    text = "时间设为 00:00 表示使用系统默认提醒时间。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The hour and minute fields keep digits only, two characters at most, so each
                    // accepts 0 to 99 as typed.
                    OutlinedTextField(
                        value = hourInput,
                        onValueChange = { hourInput = it.filter { ch -> ch.isDigit() }.take(2) },
                        label = { Text("小时 0-23") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(12.dp))
                    OutlinedTextField(
                        value = minInput,
                        onValueChange = { minInput = it.filter { ch -> ch.isDigit() }.take(2) },
                        label = { Text("分钟 0-59") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(12.dp))
                    // Both fields must parse before anything is saved. Exactly 0 hours and 0
                    // minutes selects useSystemReminderDefault instead of storing a time. For
                    // example, "0" and "00" both parse to 0 and take that branch, while "7" and
                    // "5" call setReminderTime(7, 5).
                    Button(
                        onClick = {
                            val h = hourInput.toIntOrNull() ?: return@Button
                            val m = minInput.toIntOrNull() ?: return@Button
                            if (h == 0 && m == 0) vm.useSystemReminderDefault()
                            else vm.setReminderTime(h, m)
                        },
                        enabled = hourInput.toIntOrNull() != null && minInput.toIntOrNull() != null,
                    ) { Text("保存") }
                }
            }

            SectionTitle("灵动岛风格通知")
            SettingsCard {
                Text(
                    text = "用于计时或待办提醒，作为悬浮通知显示。需要在系统里授予通知权限；部分国产系统还需要手动添加悬浮窗权限。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("计时通知风格", modifier = Modifier.weight(1f))
                    // The switch follows the islandStyleTimer flow and writes through
                    // setIslandStyle, with no local copy.
                    Switch(
                        checked = islandStyle,
                        onCheckedChange = { vm.setIslandStyle(it) },
                    )
                }
                Spacer(Modifier.height(10.dp))
                // This only asks the view model to post a test notification; this composable does
                // not check notification permission.
                OutlinedButton(onClick = { vm.sendTestIslandNotification() }, modifier = Modifier.fillMaxWidth()) {
                    Text("发送测试通知")
                }
            }

            SectionTitle("AI 助学")
            SettingsCard {
                Text(
                    text = "配置豆包或其它兼容 OpenAI 的接口，以启用 AI 品 类平台内助手。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "说明：当前为纯文本问答（不接收错题截图）；仅在设备可联网时可用。",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Navigation to the AI configuration screen is left entirely to the caller's
                // callback.
                FilledTonalButton(
                    onClick = onOpenAiSettings,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("配置 AI 助学接口")
                }
            }

            SectionTitle("数据导出与备份")
            SettingsCard {
                Text(
                    text = "DOCX 错题本可交给 AI 校对辅助；JSON 完整导出供换机迁移或本地备份。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))

                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("纠错成功后是否保留草稿（PNG）", modifier = Modifier.weight(1f))
                    // Unlike the other switches, this one reads the UI state flow
                    // (ui.attachPngInJson) instead of a separate preference flow.
                    Switch(
                        checked = ui.attachPngInJson,
                        onCheckedChange = { vm.setAttachPng(it) },
                    )
                }
                Text(
                    text = "默认关闭：仅保存 OCR/分析/题意节点。建议关闭可显著减小备份体积（本地文件不变）。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                Spacer(Modifier.height(14.dp))
                // All three export buttons are disabled while ui.exporting is true, so none of
                // them can start a second export until the view model clears the flag. ctx is the
                // composition's LocalContext, passed for the export.
                Button(
                    onClick = { vm.exportDocx(ctx) },
                    enabled = !ui.exporting,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("导出错题本 DOCX（分享）") }

                Spacer(Modifier.height(10.dp))
                // The two JSON buttons differ only in includeImages: false here, true on the
                // outlined button below.
                FilledTonalButton(
                    onClick = { vm.exportJson(ctx, includeImages = false) },
                    enabled = !ui.exporting,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("完整备份 JSON（仅元数据）（分享）") }

                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { vm.exportJson(ctx, includeImages = true) },
                    enabled = !ui.exporting,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("完整备份 JSON（含图片）（分享）") }

                // The progress bar uses the same exporting flag that disables the buttons, so it
                // shows exactly while they are disabled.
                if (ui.exporting) {
                    Spacer(Modifier.height(10.dp))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }

                Spacer(Modifier.height(12.dp))
                // This receives the view model, the context and both State objects, so it can read
                // the live UI state and the wipe flag.
                SettingsActionButtons(vm, ctx, uiState, wipeConfirmState)
            }

            SectionTitle("桌面小组件")
            SettingsCard {
                Text(
                    "长按桌面空白处，在小组件列表中找到本应用即可添加。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            SectionTitle("隐私与数据")
            SettingsCard {
                Text(
                    "本应用所有图文与练习数据均存储在本机，不依赖账号体系，也不会将学习内容上传至服务器。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            SectionTitle("关于 & 联系开发者")
            SettingsCard {
                Text(
                    "您可以通过以下方式反馈产品建议、Bug 或合作意向。",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(10.dp))
                // The constants are interpolated into visible text; the about card has no link
                // handling.
                Text("邮箱：$DEVELOPER_EMAIL", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(6.dp))
                Text("官网：$OFFICIAL_WEBSITE", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(12.dp))
                // The copy action goes through the helper at the end of this file.
                OutlinedButton(
                    onClick = { copyToClipboard(ctx, "开发者邮箱", DEVELOPER_EMAIL) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("复制开发者邮箱") }
            }
        }
    }

    // Composed outside the Scaffold, and only while the flag is set, so the dialog draws over the
    // whole screen.
    if (showExamPicker) {
        // Without a saved exam date, preselect a day 200 days from today.
        val initial = if (examEpochDay > 0) examEpochDay else LocalDate.now().toEpochDay() + 200
        // DatePicker works in UTC days: the saved day is turned into millis at UTC start of day, and
        // the confirm handler converts back in UTC.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = LocalDate.ofEpochDay(initial).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        // Keeping both conversions in UTC gives back the same epoch day on any device time zone.
        // Converting back in a zone west of UTC would land on the previous evening and save the
        // day before. If no date is selected, selectedDateMillis is null and nothing is saved, but
        // the dialog still closes.
        DatePickerDialog(
            onDismissRequest = { showExamPicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let { ms ->
                            val d = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                            vm.setExamDay(d.toEpochDay())
                        }
                        showExamPicker = false
                    },
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showExamPicker = false }) { Text("取消") } },
        ) {
            DatePicker(state = state)
        }
    }

    // Shown only after something sets the shared wipe flag; this function never sets it to true
    // itself.
    if (showWipeConfirm) {
        // On confirm, the dialog closes right after wipeAllData is called, without waiting for its
        // callback. The callback refreshes home-screen widgets through the application object.
        AlertDialog(
            onDismissRequest = { showWipeConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.wipeAllData { (ctx.applicationContext as KaoyanApp).notifyWidgetsUpdated() }
                        showWipeConfirm = false
                    },
                ) { Text("删除本地数据") }
            },
            dismissButton = {
                TextButton(onClick = { showWipeConfirm = false }) { Text("取消") }
            },
            title = { Text("确认清除") },
            text = {
                Text(
                    "此操作不可恢复。建议您先导出 JSON 备份后再执行。",
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )
    }
}

/**
 * Each title carries 18dp above it and 8dp below, so the spacing between cards comes from the
 * titles and the cards need no outer margin.
 */
@Composable
private fun SectionTitle(text: String) {
    Spacer(Modifier.height(18.dp))
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

/**
 * Full-width card with 20dp rounded corners and surfaceVariant at 32% alpha. The content sits in a
 * Column with 16dp padding, so the children a caller passes stack vertically.
 */
@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.32f),
        ),
    ) {
        Column(Modifier.padding(16.dp)) {
            content()
        }
    }
}

/**
 * Declared internal, so other code in the module can use it. If the system service is missing or
 * is not a ClipboardManager, the safe cast gives null and the function returns without copying.
 */
internal fun copyToClipboard(context: Context, label: String, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    // The label is the clip's description and the text is what gets pasted; setPrimaryClip
    // replaces any current clipboard content.
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
}
