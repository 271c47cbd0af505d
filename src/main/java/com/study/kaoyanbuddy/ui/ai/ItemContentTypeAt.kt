/*
 * Adapts a per-item content-type function to indexes; bad indexes throw from items[index].
 */
package com.study.kaoyanbuddy.ui.ai

class ItemContentTypeAt(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
