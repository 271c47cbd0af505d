/*
 * Route strings for navigation; Ai extends AiBase with a noteId query argument written as the
 * {noteId} placeholder.
 */
package com.study.kaoyanbuddy.ui

object Routes {
    const val Home = "home"
    const val Plans = "plans"
    const val Timer = "timer"
    const val Stats = "stats"
    const val Notebook = "notebook"
    const val Settings = "settings"
    const val AiBase = "ai"
    const val Ai = "$AiBase?noteId={noteId}"
    const val AiSettings = "ai_settings"
    const val AiTutorial = "ai_tutorial"
}
