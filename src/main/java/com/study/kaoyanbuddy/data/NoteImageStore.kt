package com.study.kaoyanbuddy.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles note image import (Uri -> app-private files dir) and cleanup.
 */
object NoteImageStore {
    private const val DIR_NAME = "note_images"
    /**
     * Each stored Uri string must not contain this character, since parseList splits on it.
     */
    const val SEPARATOR = "|"

    private fun dir(context: Context): File {
        return File(context.filesDir, DIR_NAME).apply { mkdirs() }
    }

    /** Copies the given content Uri into app-private storage. Returns the file Uri
     *  string, or null on failure. */
    suspend fun importImage(context: Context, source: Uri): String? = withContext(Dispatchers.IO) {
        try {
            val ext = guessExtension(context, source)
            // The millisecond timestamp plus six UUID characters keeps names distinct when two
            // imports land in the same millisecond.
            val target = File(dir(context), "img_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}.$ext")
            // This return happens before the target file is opened, so no empty file is left
            // behind.
            val input = context.contentResolver.openInputStream(source) ?: return@withContext null
            input.use { ins ->
                target.outputStream().use { out -> ins.copyTo(out) }
            }
            Uri.fromFile(target).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** Deletes a file:// image we manage. Failures are returned in the Result. */
    suspend fun deleteIfManaged(uriString: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val u = Uri.parse(uriString)
            if (u.scheme == "file") {
                u.path?.let { p ->
                    if (p.contains("/$DIR_NAME/")) {
                        val f = File(p)
                        if (f.exists()) f.delete()
                    }
                }
            }
        }
    }

    /** Deletes all managed image files. */
    suspend fun clearAll(context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            dir(context).listFiles()?.forEach { it.delete() }
        }
    }

    /** Builds a shareable FileProvider Uri for a managed image. Null if the Uri has
     *  no path or the provider fails. For non-file URIs (content://, http),
     *  returns the parsed original Uri for external viewing. */
    fun toShareableUri(context: Context, fileUriString: String): Uri? = try {
        val u = Uri.parse(fileUriString)
        when (u.scheme) {
            "file" -> u.path?.let { p ->
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    File(p)
                )
            }
            else -> u
        }
    } catch (_: Exception) {
        null
    }

    /** Splits a stored imageUri field back into a list of Uri strings. */
    fun parseList(stored: String): List<String> =
        stored.split(SEPARATOR).map { it.trim() }.filter { it.isNotEmpty() }

    /** Joins URIs back into the stored single-field representation. */
    fun joinList(items: List<String>): String = items.filter { it.isNotBlank() }.joinToString(SEPARATOR)

    private fun guessExtension(context: Context, uri: Uri): String {
        val mime = context.contentResolver.getType(uri)
        return when (mime) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            "image/heic", "image/heif" -> "heic"
            else -> if (mime?.startsWith("image/") == true) mime.substringAfter('/') else "jpg"
        }
    }
}
