/*
 * Writes study sessions, plans and notes to a three-sheet Excel workbook with the jxl library,
 * sending the result to the given OutputStream. export creates the workbook, fills one sheet per
 * list through a writer method, then writes and closes it. Each writer puts headers in row 0 and
 * one record in each row below. Every cell is a text label, and timestamps are shown in the
 * device's default time zone.
 */
package com.study.kaoyanbuddy.export

import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity
import com.study.kaoyanbuddy.data.db.entity.StudyPlanEntity
import com.study.kaoyanbuddy.data.db.entity.StudySessionEntity
import java.io.OutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import jxl.Workbook
import jxl.write.Label
import jxl.write.WritableSheet

object StudyExcelExporter {

    /**
     * The zone is read once, when the object is first used, so a later change to the device zone
     * is not picked up while the process runs; an instant of 0 ms shows hour 08 at UTC+8 but hour
     * 00 at UTC.
     */
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

    fun export(
        output: OutputStream,
        sessions: List<StudySessionEntity>,
        plans: List<StudyPlanEntity>,
        notes: List<StudyNoteEntity>,
    ) {
        // Sheets get indexes 0 to 2 in the order they are created; the content is written out by
        // write(), which must run before close().
        val wb = Workbook.createWorkbook(output)
        writeSessions(wb.createSheet("学习会话", 0), sessions)
        writePlans(wb.createSheet("学习计划", 1), plans)
        writeNotes(wb.createSheet("错题与笔记", 2), notes)
        wb.write()
        wb.close()
    }

    private fun writeSessions(sheet: WritableSheet, rows: List<StudySessionEntity>) {
        // r is the next free row: headers go in 0 and data starts at 1, so an empty list produces
        // a sheet with only headers.
        var r = 0
        sheet.addCell(Label(0, r, "开始时间"))
        sheet.addCell(Label(1, r, "结束时间"))
        sheet.addCell(Label(2, r, "时长(秒)"))
        sheet.addCell(Label(3, r, "科目"))
        sheet.addCell(Label(4, r, "计划ID"))
        sheet.addCell(Label(5, r, "学习记录"))
        r++
        for (x in rows) {
            sheet.addCell(Label(0, r, fmt.format(Instant.ofEpochMilli(x.startedAtMillis))))
            sheet.addCell(Label(1, r, fmt.format(Instant.ofEpochMilli(x.endedAtMillis))))
            // Numbers are added as Label text rather than numeric cells, so the spreadsheet treats
            // them as strings.
            sheet.addCell(Label(2, r, x.durationSeconds.toString()))
            sheet.addCell(Label(3, r, x.subjectTag))
            // A session with no plan gets an empty cell instead of the text "null".
            sheet.addCell(Label(4, r, x.planId?.toString() ?: ""))
            sheet.addCell(Label(5, r, x.learnedSummary))
            r++
        }
    }

    private fun writePlans(sheet: WritableSheet, rows: List<StudyPlanEntity>) {
        var r = 0
        sheet.addCell(Label(0, r, "标题"))
        sheet.addCell(Label(1, r, "详情"))
        sheet.addCell(Label(2, r, "开始EpochDay"))
        sheet.addCell(Label(3, r, "结束EpochDay"))
        sheet.addCell(Label(4, r, "每日目标分钟"))
        r++
        for (x in rows) {
            sheet.addCell(Label(0, r, x.title))
            sheet.addCell(Label(1, r, x.detail))
            // Days are exported as raw epoch-day counts, meaning days since the Unix epoch, not as
            // formatted dates.
            sheet.addCell(Label(2, r, x.startEpochDay.toString()))
            sheet.addCell(Label(3, r, x.endEpochDay.toString()))
            sheet.addCell(Label(4, r, x.targetMinutesPerDay.toString()))
            r++
        }
    }

    private fun writeNotes(sheet: WritableSheet, rows: List<StudyNoteEntity>) {
        var r = 0
        sheet.addCell(Label(0, r, "类型"))
        sheet.addCell(Label(1, r, "标题"))
        sheet.addCell(Label(2, r, "正文"))
        sheet.addCell(Label(3, r, "科目"))
        sheet.addCell(Label(4, r, "知识点标签"))
        sheet.addCell(Label(5, r, "图片"))
        sheet.addCell(Label(6, r, "更新时间"))
        r++
        for (x in rows) {
            // Known kinds are translated for the sheet, so WRONG is shown as 错题.
            sheet.addCell(Label(0, r, kindZh(x.kind)))
            sheet.addCell(Label(1, r, x.title))
            sheet.addCell(Label(2, r, x.body))
            sheet.addCell(Label(3, r, x.subjectTag))
            sheet.addCell(Label(4, r, x.knowledgeTags))
            // The stored string is copied unchanged; notes that existed before the version-3
            // migration keep an empty value unless they are edited later.
            sheet.addCell(Label(5, r, x.imageUris))
            sheet.addCell(Label(6, r, fmt.format(Instant.ofEpochMilli(x.updatedAt))))
            r++
        }
    }

    // Unknown kinds are exported as-is.
    private fun kindZh(kind: String): String = when (kind) {
        "WRONG" -> "错题"
        "KNOWLEDGE" -> "知识点"
        "MEMO" -> "随手记"
        else -> kind
    }
}
