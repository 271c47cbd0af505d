package com.study.kaoyanbuddy.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Offers an exported FileProvider Uri through the system share sheet, with read access granted to
 * the receiving app.
 */
internal fun shareExportedFile(ctx: Context, uri: Uri, mimeType: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    ctx.startActivity(Intent.createChooser(send, "分享导出文件"))
}
