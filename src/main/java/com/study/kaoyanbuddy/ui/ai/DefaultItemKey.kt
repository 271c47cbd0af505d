/*
 * Yields null for every item, whatever its value or type.
 */
package com.study.kaoyanbuddy.ui.ai

object DefaultItemKey : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
