/*
 * Study plan screen. PlansRoute collects PlansViewModel state and shows a list of PlanCard items,
 * a snackbar, and a floating button that opens PlanEditorDialog. Two local states pick the dialog:
 * creating for a new plan, editing for an existing one. Clearing both removes the dialog and with
 * it every remembered input, so each opening starts fresh. Plan dates are epoch days throughout
 * and become UTC-midnight millis only for the DatePicker.
 */
package com.study.kaoyanbuddy.ui.plans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.study.kaoyanbuddy.data.PlanProgress
import com.study.kaoyanbuddy.data.db.entity.StudyPlanEntity
import com.study.kaoyanbuddy.ui.KaoyanViewModelFactory
import java.time.LocalDate

/** DatePicker works in UTC millis; a whole UTC day maps one-to-one onto an epoch day. */
private const val DAY_MILLIS = 86_400_000L

/**
 * 学习计划页：计划列表与进度，新建 / 编辑 / 删除，以及切换今日完成。
 */
@Composable
fun PlansRoute(factory: KaoyanViewModelFactory) {
    val vm: PlansViewModel = viewModel(factory = factory)
    val ui by vm.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Both flags are always reset together, whether by dismiss or by a save with a non-blank
    // title.
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<StudyPlanEntity?>(null) }

    // The message is cleared only after it has been shown; a newer message restarts the effect.
    LaunchedEffect(ui.message) {
        val msg = ui.message ?: return@LaunchedEffect
        snackbar.showSnackbar(msg)
        vm.consumeMessage()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "学习计划",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { creating = true },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                text = { Text("新建计划") },
                modifier = Modifier.testTag("plans_add"),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The bar shows for as long as the view model reports a save in progress; the dialog's
            // save button reads the same flag.
            if (ui.isSaving) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (ui.plans.isEmpty()) {
                Text(
                    "还没有学习计划，点击「新建计划」开始吧。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(24.dp),
                )
            } else {
                // The 96dp bottom padding leaves room below the last card so the floating button
                // does not cover it.
                LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keyed by plan id, so each item's composition follows its plan when the list
                    // order changes.
                    items(ui.plans, key = { it.plan.id }) { p ->
                        PlanCard(
                            progress = p,
                            onToggleToday = { vm.toggleTodayCompleted(p.plan.id) },
                            onEdit = { editing = p.plan },
                            onDelete = { vm.deletePlan(p.plan) },
                        )
                    }
                }
            }
        }
    }

    // The dialog is composed outside Scaffold and overlays the whole screen.
    if (creating || editing != null) {
        // A local copy is used because editing is a delegated var. The save lambda reads this
        // snapshot: a new plan sends id 0 and a null createdAtMillis, while an edit sends the
        // stored id and creation time.
        val plan = editing
        PlanEditorDialog(
            plan = plan,
            isSaving = ui.isSaving,
            onDismiss = {
                creating = false
                editing = null
            },
            onSave = { title, detail, startDay, days, minutes, colorIndex ->
                vm.savePlan(
                    id = plan?.id ?: 0L,
                    createdAtMillis = plan?.createdAtMillis,
                    title = title,
                    detail = detail,
                    startEpochDay = startDay,
                    totalDays = days,
                    targetMinutes = minutes,
                    colorIndex = colorIndex,
                )
                // A blank title is refused by the view model with a message; the dialog stays
                // open so the entry is not lost.
                if (title.isNotBlank()) {
                    creating = false
                    editing = null
                }
            },
        )
    }
}

@Composable
private fun PlanCard(
    progress: PlanProgress,
    onToggleToday: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val plan = progress.plan
    // Any stored index is wrapped into the palette, so 9 picks the same color as 1 and -1 the same
    // as 7.
    val color = planColor(plan.colorIndex)
    // Test tags embed the plan id, for example plan_42 and plan_toggle_42, so tests can target one
    // card.
    Card(Modifier.fillMaxWidth().testTag("plan_${plan.id}")) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(12.dp).clip(CircleShape).background(color))
                Spacer(Modifier.width(8.dp))
                Text(
                    plan.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
            }
            if (plan.detail.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(plan.detail, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(4.dp))
            // Both ends print as ISO year-month-day. The editor treats the end day as inclusive,
            // so start 19800 and end 19829 make a 30-day plan.
            Text(
                "${LocalDate.ofEpochDay(plan.startEpochDay)} 至 ${LocalDate.ofEpochDay(plan.endEpochDay)} · 每日 ${plan.targetMinutesPerDay} 分钟",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(10.dp))
            // Progress is passed as a lambda and read when drawn; the bar uses the plan's own
            // color.
            LinearProgressIndicator(
                progress = { progress.ratio },
                color = color,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "已完成 ${progress.completedDays}/${progress.totalDays} 天 · 今日已学 ${progress.todayMinutes} 分钟",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                FilledTonalButton(
                    onClick = onToggleToday,
                    modifier = Modifier.testTag("plan_toggle_${plan.id}"),
                ) {
                    // The label follows todayCompleted, and both states call the same
                    // onToggleToday.
                    Text(if (progress.todayCompleted) "撤销今日完成" else "今日完成")
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onEdit, modifier = Modifier.testTag("plan_edit_${plan.id}")) {
                    Text("编辑")
                }
                TextButton(onClick = onDelete, modifier = Modifier.testTag("plan_delete_${plan.id}")) {
                    Text("删除")
                }
            }
        }
    }
}

/**
 * Add (plan == null) or edit dialog. Days and minutes are passed as typed; the view model clamps
 * them, and an empty field counts as 0.
 */
@Composable
private fun PlanEditorDialog(
    plan: StudyPlanEntity?,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSave: (title: String, detail: String, startDay: Long, days: Int, minutes: Int, colorIndex: Int) -> Unit,
) {
    // The inputs are remembered only while the dialog is composed; reopening it reseeds them from
    // plan.
    var title by remember { mutableStateOf(plan?.title ?: "") }
    var detail by remember { mutableStateOf(plan?.detail ?: "") }
    // A new plan starts today by the device's clock and zone.
    var startDay by remember { mutableLongStateOf(plan?.startEpochDay ?: LocalDate.now().toEpochDay()) }
    // Day count from the inclusive range: start 19800 to end 19829 gives "30". A new plan defaults
    // to 30.
    var days by remember {
        mutableStateOf(plan?.let { (it.endEpochDay - it.startEpochDay + 1).toString() } ?: "30")
    }
    // Minutes stay as text for the field; a new plan starts at 60.
    var minutes by remember { mutableStateOf((plan?.targetMinutesPerDay ?: 60).toString()) }
    var colorIndex by remember { mutableIntStateOf(plan?.colorIndex ?: 0) }
    var showDatePicker by remember { mutableStateOf(false) }

    // Confirm is disabled while isSaving is true, so a second tap during a save cannot submit
    // again. Closing the dialog on a successful save is left to the route.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (plan == null) "添加计划" else "编辑计划") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("计划标题") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("plan_title"),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = detail,
                    onValueChange = { detail = it },
                    label = { Text("计划详情") },
                    modifier = Modifier.fillMaxWidth().testTag("plan_detail"),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { showDatePicker = true },
                    modifier = Modifier.fillMaxWidth().testTag("plan_start"),
                ) {
                    Text("开始日期：${LocalDate.ofEpochDay(startDay)}")
                }
                Spacer(Modifier.height(8.dp))
                Row {
                    OutlinedTextField(
                        value = days,
                        onValueChange = { days = it.filter { ch -> ch.isDigit() }.take(3) },
                        label = { Text("持续天数") },
                        singleLine = true,
                        modifier = Modifier.weight(1f).testTag("plan_days"),
                    )
                    Spacer(Modifier.width(8.dp))
                    OutlinedTextField(
                        value = minutes,
                        onValueChange = { minutes = it.filter { ch -> ch.isDigit() }.take(3) },
                        label = { Text("每日分钟") },
                        singleLine = true,
                        modifier = Modifier.weight(1f).testTag("plan_minutes"),
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text("颜色", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One swatch per palette entry. Only the swatch equal to colorIndex gets the
                    // 3dp border, and a tap selects that index.
                    for (i in 0 until planColorCount) {
                        val selected = i == colorIndex
                        Box(
                            Modifier
                                .size(26.dp)
                                .clip(CircleShape)
                                .background(planColor(i))
                                .then(
                                    if (selected) {
                                        Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                    } else {
                                        Modifier
                                    },
                                )
                                .clickable { colorIndex = i }
                                .testTag("plan_color_$i"),
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        title,
                        detail,
                        startDay,
                        days.toIntOrNull() ?: 0,
                        minutes.toIntOrNull() ?: 0,
                        colorIndex,
                    )
                },
                enabled = !isSaving,
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )

    if (showDatePicker) {
        // Epoch day × DAY_MILLIS is that day's UTC midnight: day 19800 becomes 1,710,720,000,000
        // ms, which the picker shows as that same date.
        val state = rememberDatePickerState(initialSelectedDateMillis = startDay * DAY_MILLIS)
        // On confirm, floorDiv maps the chosen millis back to a day. It rounds down even before
        // 1970: -1 ms gives day -1, where plain division would give day 0. With no selection,
        // startDay is left as it was, and either button closes the picker.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let { ms -> startDay = Math.floorDiv(ms, DAY_MILLIS) }
                        showDatePicker = false
                    },
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("取消") } },
        ) {
            DatePicker(state = state)
        }
    }
}
