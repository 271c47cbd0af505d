package com.study.kaoyanbuddy.export

import android.net.Uri
import android.util.Base64
import com.study.kaoyanbuddy.data.NoteImageStore
import com.study.kaoyanbuddy.data.db.entity.AiConversationEntity
import com.study.kaoyanbuddy.data.db.entity.AiMessageEntity
import com.study.kaoyanbuddy.data.db.entity.CheckInEntity
import com.study.kaoyanbuddy.data.db.entity.PlanDailyProgressEntity
import com.study.kaoyanbuddy.data.db.entity.StudyNoteEntity
import com.study.kaoyanbuddy.data.db.entity.StudyPlanEntity
import com.study.kaoyanbuddy.data.db.entity.StudySessionEntity
import java.io.File
import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes every table as one UTF-8 JSON object. With inlineImages, each note also carries its
 * image files as base64; an image that can no longer be read is left out.
 */
object StudyJsonExporter {

    fun export(
        output: OutputStream,
        sessions: List<StudySessionEntity>,
        plans: List<StudyPlanEntity>,
        planProgress: List<PlanDailyProgressEntity>,
        notes: List<StudyNoteEntity>,
        checkIns: List<CheckInEntity>,
        conversations: List<AiConversationEntity>,
        messages: List<AiMessageEntity>,
        inlineImages: Boolean,
    ) {
        val root = JSONObject()
            .put("exportedAt", System.currentTimeMillis())
            .put("includesImages", inlineImages)
            .put("studySessions", array(sessions) { x ->
                JSONObject()
                    .put("id", x.id)
                    .put("planId", x.planId ?: JSONObject.NULL)
                    .put("subjectTag", x.subjectTag)
                    .put("epochDay", x.epochDay)
                    .put("startedAtMillis", x.startedAtMillis)
                    .put("endedAtMillis", x.endedAtMillis)
                    .put("durationSeconds", x.durationSeconds)
                    .put("learnedSummary", x.learnedSummary ?: JSONObject.NULL)
            })
            .put("studyPlans", array(plans) { x ->
                JSONObject()
                    .put("id", x.id)
                    .put("title", x.title)
                    .put("detail", x.detail)
                    .put("startEpochDay", x.startEpochDay)
                    .put("endEpochDay", x.endEpochDay)
                    .put("targetMinutesPerDay", x.targetMinutesPerDay)
                    .put("colorIndex", x.colorIndex)
                    .put("createdAtMillis", x.createdAtMillis)
                    .put("isCompleted", x.isCompleted)
                    .put("isArchived", x.isArchived)
                    .put("updatedAt", x.updatedAt)
            })
            .put("planDailyProgress", array(planProgress) { x ->
                JSONObject()
                    .put("planId", x.planId)
                    .put("day", x.day)
                    .put("completedAt", x.completedAt)
            })
            .put("studyNotes", array(notes) { x ->
                JSONObject()
                    .put("id", x.id)
                    .put("kind", x.kind)
                    .put("title", x.title)
                    .put("body", x.body)
                    .put("subjectTag", x.subjectTag)
                    .put("knowledgeTags", x.knowledgeTags)
                    .put("imageUris", x.imageUris)
                    .put("createdAt", x.createdAt)
                    .put("updatedAt", x.updatedAt)
                    .apply { if (inlineImages) put("images", images(x.imageUris)) }
            })
            .put("checkIns", array(checkIns) { x ->
                JSONObject()
                    .put("id", x.id)
                    .put("epochDay", x.epochDay)
                    .put("note", x.note)
                    .put("createdAt", x.createdAt)
            })
            .put("aiConversations", array(conversations) { x ->
                JSONObject()
                    .put("id", x.id)
                    .put("title", x.title)
                    .put("provider", x.provider)
                    .put("model", x.model)
                    .put("createdAt", x.createdAt)
                    .put("updatedAt", x.updatedAt)
                    .put("isPinned", x.isPinned)
                    .put("isStarred", x.isStarred)
                    .put("deletedAt", x.deletedAt)
            })
            .put("aiMessages", array(messages) { x ->
                JSONObject()
                    .put("id", x.id)
                    .put("conversationId", x.conversationId)
                    .put("role", x.role)
                    .put("text", x.text)
                    .put("status", x.status)
                    .put("errorMessage", x.errorMessage)
                    .put("createdAt", x.createdAt)
                    .put("deletedAt", x.deletedAt)
            })
        output.write(root.toString(2).toByteArray(Charsets.UTF_8))
        output.flush()
    }

    private fun <T> array(rows: List<T>, toJson: (T) -> JSONObject): JSONArray =
        JSONArray().apply { rows.forEach { put(toJson(it)) } }

    // Only file:// images (the ones NoteImageStore keeps in app storage) can be read here.
    private fun images(stored: String): JSONArray = JSONArray().apply {
        NoteImageStore.parseList(stored).forEach { uriText ->
            val file = Uri.parse(uriText).takeIf { it.scheme == "file" }?.path?.let(::File)
            if (file != null && file.isFile) {
                put(
                    JSONObject()
                        .put("uri", uriText)
                        .put("fileName", file.name)
                        .put("base64", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                )
            }
        }
    }
}
