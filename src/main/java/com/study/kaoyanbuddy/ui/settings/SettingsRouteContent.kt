/*
 * Shows two settings rows, a daily study target in minutes and an exam-date countdown, and emits
 * them as siblings into the caller's layout. The caller owns the text field state, the exam day as
 * an epoch day where values of 0 or below mean unset, and a flag that opens the date picker.
 * Changes go to the view model through setDailyTargetMinutes and setExamDay.
 */
package com.study.kaoyanbuddy.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
internal fun SettingsRouteContent(
    targetField: MutableState<String>,
    vm: SettingsViewModel,
    examDay: State<Long>,
    showExamPicker: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("每日学习目标（分钟）", fontWeight = FontWeight.Medium)
            Text(
                "首页进度条按此目标计算。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The field shows the raw text in targetField, so empty or half-typed input stays visible
        // even when it is not saved.
        OutlinedTextField(
            value = targetField.value,
            onValueChange = { next ->
                targetField.value = next
                next.toIntOrNull()?.let { vm.setDailyTargetMinutes(it) }
            },
            modifier = Modifier.width(96.dp),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
    }
    Spacer(Modifier.height(14.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("考研倒计时", fontWeight = FontWeight.Medium)
            Text(
                if (examDay.value > 0) {
                    // Example: exam day 20000 and today 19990 give remain 10, shown as "date · 还有
                    // 10 天". On the exam day remain is 0, so the date is shown as already reached.
                    val today = LocalDate.now().toEpochDay()
                    val remain = (examDay.value - today).toInt()
                    val date = LocalDate.ofEpochDay(examDay.value)
                    if (remain > 0) "$date · 还有 $remain 天" else "$date · 已到/已过"
                } else "尚未设置考试日期",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The button only raises the flag. The picker itself is shown by whatever code
            // observes showExamPicker.
            TextButton(onClick = { showExamPicker.value = true }) {
                Text(
                    if (examDay.value > 0) "修改日期" else "选择日期",
                )
            }
            // Clearing stores 0, which fails the > 0 checks above, so the row goes back to its
            // unset text and this button is hidden.
            if (examDay.value > 0) {
                TextButton(onClick = { vm.setExamDay(0) }) { Text("清除", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
