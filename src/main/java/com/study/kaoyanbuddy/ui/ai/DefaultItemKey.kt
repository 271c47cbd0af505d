package com.study.kaoyanbuddy.ui.ai

/**
 * Always returns null, so no item gets an explicit key.
 */
object DefaultItemKey : Function1<Any?, Nothing?> {
  public override fun invoke(it: Any?): Nothing? = null
}
