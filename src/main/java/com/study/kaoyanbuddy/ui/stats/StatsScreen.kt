/*
 * Shows study statistics taken from StatsViewModel's state: a 7-day total, a 7-day bar chart and a
 * 30-day breakdown by subject. The view model comes from the shared factory, and its state flow is
 * collected so that every update recomposes the screen. Loading is started again each time the
 * screen is entered and whenever the refresh action is tapped. The settings action only calls the
 * callback it was given. Each subject bar is scaled against the largest subject total, so bar
 * lengths can be compared within the list.
 */
package com.study.kaoyanbuddy.ui.stats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.study.kaoyanbuddy.ui.KaoyanViewModelFactory
import com.study.kaoyanbuddy.ui.components.HorizontalTagBar
import com.study.kaoyanbuddy.ui.components.WeekStudyBarChart
import com.study.kaoyanbuddy.util.formatDurationShort

/**
 * 学习统计：近 7 日合计与柱状图、近 30 日各科目时长；可刷新，可进入设置。
 */
@Composable
fun StatsRoute(
    factory: KaoyanViewModelFactory,
    openSettings: () -> Unit,
) {
    // viewModel returns the same instance for the current ViewModelStoreOwner on every
    // recomposition, and the factory supplies what StatsViewModel is built with.
    val vm: StatsViewModel = viewModel(factory = factory)
    // collectAsState collects while this composable is in composition, and each read of ui
    // recomposes it when a new state arrives.
    val ui by vm.state.collectAsState()
    // The view model outlives tab switches, so the numbers are read again each time the screen is
    // entered (a session saved on the timer changes them).
    LaunchedEffect(Unit) { vm.refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "学习统计",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                actions = {
                    TextButton(onClick = { vm.refresh() }, modifier = Modifier.testTag("stats_refresh")) {
                        Text("刷新")
                    }
                    TextButton(onClick = openSettings, modifier = Modifier.testTag("stats_settings")) {
                        Text("设置")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            // The progress bar appears only while loading is true; the cards below still draw
            // whatever values the state holds at that moment.
            if (ui.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        "近 7 日累计",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // weekTotalSeconds is passed as seconds to formatDurationShort; the test tag
                    // lets UI tests read this value.
                    Text(
                        formatDurationShort(ui.weekTotalSeconds),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.testTag("stats_week_total"),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("近 7 日学习", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    // The state's bars go to the chart unchanged; nothing is computed from them
                    // here.
                    WeekStudyBarChart(ui.bars)
                }
            }
            Spacer(Modifier.height(12.dp))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("近 30 日科目分布", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    // With an empty list only this placeholder shows; the loop below then draws
                    // nothing, and maxSec falls back to 1.
                    if (ui.bySubject.isEmpty()) {
                        Text(
                            "近 30 日暂无学习记录",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The list is ordered largest first, so the first subject fills its bar.
                    val maxSec = ui.bySubject.maxOfOrNull { it.totalSec }?.coerceAtLeast(1L) ?: 1L
                    // maxSec is the largest totalSec, raised to at least 1, so the division below
                    // never divides by zero. For example, totals of 3600 and 1800 give maxSec 3600
                    // and fractions 1.0 and 0.5. If every total is 0, maxSec becomes 1 and every
                    // fraction is 0.
                    ui.bySubject.forEach { tag ->
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                            Text(tag.tag, modifier = Modifier.weight(1f))
                            Text(formatDurationShort(tag.totalSec))
                        }
                        Spacer(Modifier.height(4.dp))
                        // For non-negative totals the fraction stays within 0..1, because each
                        // total is divided by the largest one.
                        HorizontalTagBar(
                            fraction = tag.totalSec.toFloat() / maxSec,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }
    }
}
