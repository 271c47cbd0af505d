/*
 * Renders the daily-reminder settings: an on/off switch, a note about delivery timing, and
 * separate hour and minute fields. Each field keeps its filtered digit text in caller-owned state
 * and sends the clamped number to the view model. The other half of the time comes from the stored
 * hour or minute that the caller passes in.
 */
package com.study.kaoyanbuddy.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * hourField and minuteField must be state that outlives recomposition, so partial or out-of-range
 * text stays visible while only clamped values are saved.
 */
@Composable
private fun ReminderContent(
    vm: SettingsViewModel,
    reminderOn: Boolean,
    hour: Int,
    minute: Int,
    hourField: MutableState<String>,
    minuteField: MutableState<String>,
) {
    // 每日提醒 Switch
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("每日提醒", fontWeight = FontWeight.Medium)
        // The switch shows reminderOn as the caller passes it, so it flips only once that value
        // reflects the new setting.
        Switch(checked = reminderOn, onCheckedChange = { vm.setReminderEnabled(it) })
    }
    Spacer(Modifier.height(8.dp))
    Text(
        "通过后台任务在每日设定时间附近推送，受厂商省电策略影响精度可能有偏差。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    Spacer(Modifier.height(12.dp))

    // 时间输入：小时 + 分钟
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Example: typing "7a9" leaves "79" in the field and saves hour 23 with the current
        // minute. An emptied field yields null from toIntOrNull, so nothing is saved.
        OutlinedTextField(
            value = hourField.value,
            onValueChange = { input ->
                val raw = input.filter { it.isDigit() }.take(2)
                hourField.value = raw
                raw.toIntOrNull()?.let { vm.setReminderTime(it.coerceIn(0, 23), minute) }
            },
            label = { Text("时") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.weight(1f),
        )
        // Minutes are clamped to 0..59 and paired with the stored hour, not with hourField's text.
        OutlinedTextField(
            value = minuteField.value,
            onValueChange = { input ->
                val raw = input.filter { it.isDigit() }.take(2)
                minuteField.value = raw
                raw.toIntOrNull()?.let { vm.setReminderTime(hour, it.coerceIn(0, 59)) }
            },
            label = { Text("分") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.weight(1f),
        )
    }
}
