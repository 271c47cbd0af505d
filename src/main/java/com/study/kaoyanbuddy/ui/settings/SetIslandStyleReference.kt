package com.study.kaoyanbuddy.ui.settings

/**
 * The receiver must be a SettingsViewModel, or invoke throws ClassCastException.
 */
class SetIslandStyleReference(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        (receiver as SettingsViewModel).setIslandStyle(on)
    }
}
