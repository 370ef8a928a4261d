package com.dorralor.agenda.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.Serializable
import java.util.UUID

/** The colours a project can take, in "#RRGGBB" form. */
val PROJECT_COLORS = listOf("#7C5CFF", "#2EB67D", "#E8912D", "#E01E5A", "#36C5F0")

fun newId(): String = UUID.randomUUID().toString()

@Serializable
data class Repeat(var kind: String)

@Serializable
data class Task(
    val id: String = newId(),
    var title: String,
    var status: String = "open",
    var priority: String = "none",
    var due: String? = null,
    var dueTime: String? = null,
    var projectId: String? = null,
    var goalId: String? = null,
    var estimate: Int = 0,
    var time: String? = null,
    var tags: List<String> = emptyList(),
    var repeat: Repeat? = null,
    var notes: String = "",
    /** The day it was marked done, for "done today" and the weekly review. */
    var doneOn: String? = null,
)

@Serializable
data class Project(val id: String = newId(), var name: String, var notes: String = "", var color: String = PROJECT_COLORS[0])

@Serializable
data class Habit(val id: String = newId(), var name: String, val days: MutableList<String> = mutableListOf())

@Serializable
data class Goal(val id: String = newId(), var title: String)

@Serializable
data class Note(val id: String = newId(), var title: String, var body: String = "")

@Serializable
data class FocusEntry(val date: String, val minutes: Int, val taskId: String?, val projectId: String?)

@Serializable
data class Settings(
    var theme: String = "dark",
    var weekStart: Int = 1,
    var focusMinutes: Int = 25,
    var breakMinutes: Int = 5,
    var askRank: Boolean = true,
    var weightHigh: Int = 3,
    var weightMedium: Int = 2,
    var weightLow: Int = 1,
    var pcSync: Boolean = false,
    var pcAddress: String = "",
)

@Serializable
data class State(
    /** Marks a file as this app's state; importJson refuses anything else. */
    val app: String = APP,
    val tasks: MutableList<Task> = mutableListOf(),
    val projects: MutableList<Project> = mutableListOf(),
    val habits: MutableList<Habit> = mutableListOf(),
    val goals: MutableList<Goal> = mutableListOf(),
    val notes: MutableList<Note> = mutableListOf(),
    val focusLog: MutableList<FocusEntry> = mutableListOf(),
    val settings: Settings = Settings(),
    var updatedAt: Long = 0,
)

const val APP = "local-agenda"

/** The pomodoro timer; Compose state, so the bars and the Focus screen follow it. */
class Timer {
    var running by mutableStateOf(false)
    var remaining by mutableIntStateOf(0)
    var mode by mutableStateOf("focus")
    var taskId by mutableStateOf<String?>(null)
    internal var endsAt = 0L
}
