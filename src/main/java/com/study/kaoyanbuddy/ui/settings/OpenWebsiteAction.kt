/*
 * Click handler that opens the website with an ACTION_VIEW intent.
 */
package com.study.kaoyanbuddy.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope

@Suppress("unused")
internal class OpenWebsiteAction(
    private val scope: ColumnScope,
    private val ctx: Context
) : () -> Unit {
    // Failures to launch a browser are swallowed.
    override fun invoke() = runCatching {
        // startActivity throws when no activity can handle the intent, and the let turns the
        // result into Unit.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example")))
    }.let { Unit }
}
