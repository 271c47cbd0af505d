package com.study.kaoyanbuddy.ai

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID

/** 把选中的图片复制到 filesDir/ai-chat-images，发送与删除都只用这里的副本。 */
object AiImageStore {
    private fun dir(context: Context) = File(context.filesDir, "ai-chat-images").apply { mkdirs() }

    fun import(context: Context, uri: String): File {
        val source = Uri.parse(uri)
        val target = File(dir(context), "img_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}.jpg")
        val input = if (source.scheme == null || source.scheme == "file") File(source.path ?: uri).inputStream()
        else requireNotNull(context.contentResolver.openInputStream(source)) { "无法读取图片" }
        input.use { ins -> target.outputStream().use { ins.copyTo(it) } }
        return target
    }

    fun clear(context: Context) {
        dir(context).listFiles()?.forEach { it.delete() }
    }
}
