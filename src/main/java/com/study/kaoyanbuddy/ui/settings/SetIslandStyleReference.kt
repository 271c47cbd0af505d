package com.study.kaoyanbuddy.ui.settings

/**
 * Forwards the switch's new value to the view model's island-style setter.
 */
class SetIslandStyleReference(private val receiver: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        receiver.setIslandStyle(on)
    }
}
