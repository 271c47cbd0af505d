/*
 * Builds the focus-timer screen over TimerViewModel's state: mode and pomodoro-length chips, a
 * clock card, start, pause, save and discard buttons, subject chips with custom tags, and plan
 * chips. Every user action goes to a view-model method, and the screen redraws from the collected
 * state. The only local state is the save-dialog flag and the text for a new custom tag. Saving
 * takes two steps: the save button calls pauseForSave and opens a dialog where the summary draft
 * is edited, and only the dialog's confirm button calls confirmSave. Save messages from the view
 * model are consumed and shown as snackbars.
 */
package com.study.kaoyanbuddy.ui.timer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.study.kaoyanbuddy.ui.KaoyanViewModelFactory
import com.study.kaoyanbuddy.util.formatClock
import com.study.kaoyanbuddy.util.formatDurationShort
import kotlinx.coroutines.launch

/**
 * 专注计时页：正计时 / 番茄钟、科目与计划选择、开始暂停、保存或放弃。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TimerRoute(
    factory: KaoyanViewModelFactory,
    onExit: () -> Unit,
) {
    // viewModel returns the same TimerViewModel for this owner on every recomposition, so the
    // timer's progress lives in the view model and not in this composable.
    val vm: TimerViewModel = viewModel(factory = factory)
    // collectAsStateWithLifecycle stops collecting when the lifecycle drops below STARTED and
    // picks up the latest value when it returns.
    val ui by vm.state.collectAsStateWithLifecycle()
    // Remembered so that the snackbar queue survives recomposition; the scope below belongs to
    // this composition and is cancelled when it leaves.
    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Both values use plain remember, so they reset whenever this composable leaves composition.
    var showSaveDialog by remember { mutableStateOf(false) }
    var newTag by remember { mutableStateOf("") }

    // Each message is cleared right away and shown in its own coroutine, so a repeat of the same
    // text shows again.
    LaunchedEffect(ui.saveMessage) {
        // When the message is null, nothing is shown and the effect ends here.
        val msg = ui.saveMessage ?: return@LaunchedEffect
        vm.consumeSaveMessage()
        // The effect is restarted, and its coroutine cancelled, whenever its key changes. A
        // showSnackbar running inside it could therefore be cut short, but the composition scope
        // is not cancelled by that restart.
        scope.launch { snackbarHost.showSnackbar(msg) }
    }

    // The view model locks mode and length once time has accumulated.
    val locked = ui.running || ui.displayedElapsedMs > 0L
    // This flag decides which mode chip is selected, whether the length chips appear, and whether
    // the clock counts down.
    val pomodoro = ui.mode == TimerMode.POMODORO

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("专注计时", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onExit) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 18.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both mode chips are disabled while locked, which means running or with elapsed
                // time above 0, so the mode cannot be switched mid-session from this screen.
                FilterChip(
                    selected = !pomodoro,
                    onClick = { vm.setMode(TimerMode.STOPWATCH) },
                    label = { Text("正计时") },
                    enabled = !locked,
                )
                FilterChip(
                    selected = pomodoro,
                    onClick = { vm.setMode(TimerMode.POMODORO) },
                    label = { Text("番茄钟") },
                    enabled = !locked,
                )
            }
            // Length chips appear only in pomodoro mode; each option is marked selected when it
            // equals pomodoroMinutes.
            if (pomodoro) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    pomodoroOptions.forEach { m ->
                        FilterChip(
                            selected = ui.pomodoroMinutes == m,
                            onClick = { vm.setPomodoroMinutes(m) },
                            label = { Text("$m 分钟") },
                            enabled = !locked,
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // In pomodoro mode the clock shows the remaining time. For example, 25 minutes
                    // with 10 minutes elapsed gives 1_500_000 − 600_000 = 900_000 ms. Once elapsed
                    // time passes the length, the value is clamped to 0 instead of going negative.
                    val shownMs = if (pomodoro) {
                        (ui.pomodoroMinutes * 60_000L - ui.displayedElapsedMs).coerceAtLeast(0L)
                    } else {
                        ui.displayedElapsedMs
                    }
                    Text(
                        if (pomodoro) "剩余时间" else "已计时",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        formatClock(shownMs),
                        style = MaterialTheme.typography.displayLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // When not running, locked can only be true because elapsed time is above 0,
                    // so the status reads paused in that case and not started otherwise.
                    Text(
                        "${ui.subjectTag} · ${if (ui.running) "专注中" else if (locked) "已暂停" else "未开始"}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only one of pause and start is shown. The start label changes to resume once any
                // time has built up.
                if (ui.running) {
                    Button(onClick = { vm.pauseForSave() }) { Text("暂停") }
                } else {
                    Button(onClick = { vm.startOrResume() }) {
                        Text(if (ui.displayedElapsedMs > 0L) "继续" else "开始")
                    }
                }
                FilledTonalButton(onClick = {
                    // The running segment is banked first; only banked time is saved.
                    vm.pauseForSave()
                    showSaveDialog = true
                }) { Text("保存") }
                // Discard is enabled under the same condition as the lock: running, or with
                // elapsed time above 0.
                OutlinedButton(onClick = { vm.discardSegment() }, enabled = locked) { Text("放弃") }
            }

            SectionTitle("科目")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Built-in subjects have no delete icon; only the custom tags below can be
                // removed.
                defaultSubjects.forEach { tag ->
                    FilterChip(
                        selected = ui.subjectTag == tag,
                        onClick = { vm.setSubject(tag) },
                        label = { Text(tag) },
                    )
                }
                // The close icon has its own click handler that calls removeCustomTag, separate
                // from the chip's click, which selects the tag.
                ui.customSubjectTags.forEach { tag ->
                    FilterChip(
                        selected = ui.subjectTag == tag,
                        onClick = { vm.setSubject(tag) },
                        label = { Text(tag) },
                        trailingIcon = {
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = "删除$tag",
                                modifier = Modifier
                                    .size(18.dp)
                                    .clickable { vm.removeCustomTag(tag) },
                            )
                        },
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = newTag,
                    onValueChange = { newTag = it },
                    label = { Text("自定义科目") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Disabled while the text is blank. The raw text goes to addCustomTag as typed,
                // and the field is then cleared.
                TextButton(
                    onClick = {
                        vm.addCustomTag(newTag)
                        newTag = ""
                    },
                    enabled = newTag.isNotBlank(),
                ) { Text("添加") }
            }

            SectionTitle("关联计划")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null plan id means no linked plan; this chip and each plan chip both go
                // through setPlan.
                FilterChip(
                    selected = ui.selectedPlanId == null,
                    onClick = { vm.setPlan(null) },
                    label = { Text("不关联") },
                )
                ui.plans.forEach { plan ->
                    FilterChip(
                        selected = ui.selectedPlanId == plan.id,
                        onClick = { vm.setPlan(plan.id) },
                        label = { Text(plan.title) },
                    )
                }
            }
        }
    }

    // Dismissing or cancelling the dialog makes no view-model call, so the time paused by the save
    // button is kept and the timer stays paused.
    if (showSaveDialog) {
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            title = { Text("保存本次学习") },
            text = {
                Column {
                    // Milliseconds divided by 1000 give whole seconds, so 1_500_500 ms becomes
                    // 1500 s before it is formatted.
                    Text("${ui.subjectTag} · ${formatDurationShort(ui.displayedElapsedMs / 1000)}")
                    Spacer(Modifier.height(8.dp))
                    // The draft is held in the view model, so each keystroke goes through
                    // updateSummary and comes back through the state.
                    OutlinedTextField(
                        value = ui.summaryDraft,
                        onValueChange = { vm.updateSummary(it) },
                        label = { Text("本次学了什么") },
                        minLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showSaveDialog = false
                    vm.confirmSave()
                }) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { showSaveDialog = false }) { Text("取消") }
            },
        )
    }
}

/**
 * Shared heading for the subject and plan sections; the top padding separates it from the row
 * above.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 18.dp, bottom = 8.dp),
    )
}
