/*
 * Click handler that hands a labelled contact address to copyToClipboard.
 */
package com.study.kaoyanbuddy.ui.settings

import android.content.Context

internal class CopyContactEmailAction(
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(ctx, "联系邮箱", "contact@mail.example")
    }
}
