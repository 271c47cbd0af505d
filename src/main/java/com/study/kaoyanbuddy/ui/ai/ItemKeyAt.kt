/*
 * Looks up items[index] and returns the key function's result for it.
 */
package com.study.kaoyanbuddy.ui.ai

class ItemKeyAt(
  private val key: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
