package com.study.kaoyanbuddy.ui.home

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.study.kaoyanbuddy.data.PlanProgress
import com.study.kaoyanbuddy.ui.KaoyanViewModelFactory
import com.study.kaoyanbuddy.ui.components.WeekStudyBarChart
import com.study.kaoyanbuddy.ui.plans.planColor
import com.study.kaoyanbuddy.util.formatDurationShort

/**
 * 首页：今日学习对比目标、连续打卡、考研倒计时、近 7 日柱状图、打卡与进行中的计划。
 */
@Composable
fun HomeRoute(
    factory: KaoyanViewModelFactory,
    openTimer: () -> Unit,
    openPlans: () -> Unit,
    openAi: () -> Unit,
) {
    val vm: HomeViewModel = viewModel(factory = factory)
    val ui by vm.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    // Streak, check-in and the bars are read per refresh, so they are read again each time the
    // screen is entered (a session saved on the timer changes the bars).
    LaunchedEffect(Unit) { vm.refreshMeta() }
    // The message is cleared only after it has been shown; a newer message restarts the effect.
    LaunchedEffect(ui.snackbar) {
        val msg = ui.snackbar ?: return@LaunchedEffect
        snackbar.showSnackbar(msg)
        vm.consumeSnackbar()
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { TodayCard(ui.todaySeconds, ui.dailyTargetMinutes) }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    InfoCard("连续打卡", "${ui.streak} 天", Modifier.weight(1f))
                    val exam = ui.examDaysLeft
                    // Zero or a negative count means the exam day has arrived or passed.
                    InfoCard(
                        "考研倒计时",
                        when {
                            exam == null -> "未设置"
                            exam > 0 -> "$exam 天"
                            else -> "考试日已到"
                        },
                        Modifier.weight(1f),
                    )
                }
            }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (ui.checkedInToday) "今日已打卡" else "今日尚未打卡",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // Stays enabled after a check-in: a second one gets the view model's message.
                        Button(onClick = { vm.checkIn() }, modifier = Modifier.testTag("home_check_in")) {
                            Text("今日打卡")
                        }
                    }
                }
            }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("近 7 日学习", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        WeekStudyBarChart(ui.weekBars)
                    }
                }
            }
            item {
                val buttonPadding = PaddingValues(horizontal = 8.dp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = openTimer,
                        contentPadding = buttonPadding,
                        modifier = Modifier.weight(1f).testTag("home_open_timer"),
                    ) { Text("开始专注") }
                    FilledTonalButton(
                        onClick = openPlans,
                        contentPadding = buttonPadding,
                        modifier = Modifier.weight(1f).testTag("home_open_plans"),
                    ) { Text("查看计划") }
                    OutlinedButton(
                        onClick = openAi,
                        contentPadding = buttonPadding,
                        modifier = Modifier.weight(1f).testTag("home_open_ai"),
                    ) { Text("AI 助手") }
                }
            }
            item {
                Text(
                    "进行中的计划",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (ui.plans.isEmpty()) {
                item {
                    Text(
                        "暂无进行中的计划",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            items(ui.plans, key = { it.plan.id }) { p ->
                HomePlanCard(p) { vm.togglePlanToday(p.plan.id) }
            }
        }
    }
}

@Composable
private fun TodayCard(todaySeconds: Long, dailyTargetMinutes: Int) {
    val targetSeconds = dailyTargetMinutes.coerceAtLeast(1) * 60L
    val fraction = todaySeconds.toFloat() / targetSeconds
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    progress = { fraction.coerceIn(0f, 1f) },
                    modifier = Modifier.size(88.dp),
                    strokeWidth = 8.dp,
                )
                Text("${(fraction * 100).toInt()}%", style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.width(16.dp))
            Column {
                Text("今日学习", style = MaterialTheme.typography.titleMedium)
                Text(
                    formatDurationShort(todaySeconds),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.testTag("home_today"),
                )
                Text(
                    "目标 $dailyTargetMinutes 分钟",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun InfoCard(label: String, value: String, modifier: Modifier = Modifier) {
    Card(modifier) {
        Column(Modifier.padding(16.dp)) {
            Text(
                label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun HomePlanCard(progress: PlanProgress, onToggleToday: () -> Unit) {
    val plan = progress.plan
    val color = planColor(plan.colorIndex)
    Card(Modifier.fillMaxWidth().testTag("home_plan_${plan.id}")) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(12.dp).clip(CircleShape).background(color))
                Spacer(Modifier.width(8.dp))
                Text(
                    plan.title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                FilledTonalButton(
                    onClick = onToggleToday,
                    modifier = Modifier.testTag("home_plan_toggle_${plan.id}"),
                ) {
                    Text(if (progress.todayCompleted) "撤销今日完成" else "今日完成")
                }
            }
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { progress.ratio },
                color = color,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "已完成 ${progress.completedDays}/${progress.totalDays} 天 · 今日已学 ${progress.todayMinutes}/${plan.targetMinutesPerDay} 分钟",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
