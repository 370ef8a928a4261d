package com.dorralor.agenda.data

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.time.LocalDate

/** The whole agenda, kept in one JSON file, agenda-state.json, in the app's files folder. */
class AgendaStore(context: Context) {
    private val file = File(context.filesDir, "agenda-state.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    var state: State = runCatching { json.decodeFromString<State>(file.readText()) }.getOrElse { demo() }
        private set

    /** Bumped on every change; screens read it to recompose. */
    var version by mutableIntStateOf(0)
        private set

    val timer = Timer()
    var onTimerComplete: ((String) -> Unit)? = null

    /** Records a change: bumps the version, stamps updatedAt and saves. */
    fun touch() {
        state.updatedAt = System.currentTimeMillis()
        version++
        saveNow()
    }

    fun saveNow() {
        file.writeText(exportJson())
    }

    fun exportJson(): String = json.encodeToString(State.serializer(), state)

    /** Replaces the state with [text] if it is this app's state; keeps its updatedAt. */
    fun importJson(text: String): Boolean = try {
        val element = json.parseToJsonElement(text)
        if (element.jsonObject["app"]?.jsonPrimitive?.content != APP) false
        else {
            state = json.decodeFromJsonElement(State.serializer(), element)
            version++
            saveNow()
            true
        }
    } catch (_: Exception) { false }

    fun resetWithDemo() { state = demo(); touch() }
    fun resetEmpty() { state = State(); touch() }

    fun today(): String = LocalDate.now().toString()

    fun startOfWeek(date: String): String =
        Dates.startOfWeek(LocalDate.parse(date), state.settings.weekStart).toString()

    fun openTasks(): List<Task> = state.tasks.filter { it.status != "done" }
    fun isOverdue(t: Task): Boolean = t.status != "done" && t.due?.let { it < today() } == true
    fun project(id: String?): Project? = state.projects.firstOrNull { it.id == id }
    fun task(id: String?): Task? = state.tasks.firstOrNull { it.id == id }

    fun sortTasks(list: List<Task>, mode: String): List<Task> {
        val byDue = compareBy<Task>({ it.due == null }, { it.due }, { it.dueTime == null }, { it.dueTime })
        return when (mode) {
            "priority" -> list.sortedWith(compareBy<Task> { PRIORITIES.indexOf(it.priority) }.then(byDue))
            "title" -> list.sortedBy { it.title.lowercase() }
            else -> list.sortedWith(byDue)
        }
    }

    /** Open tasks by the weight of their priority (settings), then by due date. */
    fun ranked(): List<Task> {
        val s = state.settings
        val weight = mapOf("high" to s.weightHigh, "medium" to s.weightMedium, "low" to s.weightLow)
        return sortTasks(openTasks(), "due").sortedByDescending { weight[it.priority] ?: 0 }
    }

    /** Focused minutes between two ISO dates, both included. */
    fun focusedMinutes(from: String, to: String): Int =
        state.focusLog.filter { it.date in from..to }.sumOf { it.minutes }

    /** Focused minutes per project id between two ISO dates, both included. */
    fun focusByProject(from: String, to: String): Map<String, Int> =
        state.focusLog.filter { it.date in from..to && it.projectId != null }
            .groupBy { it.projectId!! }.mapValues { (_, entries) -> entries.sumOf { it.minutes } }

    fun upsertProject(id: String?, name: String, notes: String, color: String) {
        val existing = project(id)
        if (existing == null) state.projects += Project(name = name, notes = notes, color = color)
        else { existing.name = name; existing.notes = notes; existing.color = color }
        touch()
    }

    /** Removes a project; its tasks stay, with no project. */
    fun deleteProject(id: String) {
        state.projects.removeAll { it.id == id }
        state.tasks.filter { it.projectId == id }.forEach { it.projectId = null }
        touch()
    }

    /** Null for a blank title. */
    fun createTaskFromParsed(parsed: QuickAdd.Parsed): Task? {
        if (parsed.title.isBlank()) return null
        val t = Task(title = parsed.title, priority = parsed.priority, due = parsed.due, dueTime = parsed.dueTime,
            projectId = parsed.projectId, estimate = parsed.estimate, time = parsed.time, tags = parsed.tags, repeat = parsed.repeat)
        saveTask(t)
        return t
    }

    fun addFromQuickAdd(text: String): Task? =
        createTaskFromParsed(QuickAdd.parse(text, state.projects, state.settings.weekStart))

    /** Adds [t], or stores it in place of the task with its id. */
    fun saveTask(t: Task) {
        val i = state.tasks.indexOfFirst { it.id == t.id }
        if (i < 0) state.tasks += t else state.tasks[i] = t
        touch()
    }

    fun deleteTask(id: String) { state.tasks.removeAll { it.id == id }; touch() }

    /** Marks a task done or open again; a repeating task marked done adds its next one. */
    fun toggleDone(id: String) {
        val t = task(id) ?: return
        if (t.status == "done") { t.status = "open"; t.doneOn = null }
        else {
            t.status = "done"; t.doneOn = today()
            t.repeat?.let { r ->
                val from = LocalDate.parse(t.due ?: today())
                val next = when (r.kind) { "daily" -> from.plusDays(1); "weekly" -> from.plusWeeks(1); else -> from.plusMonths(1) }
                state.tasks += t.copy(id = newId(), status = "open", due = next.toString(), doneOn = null)
            }
        }
        touch()
    }

    /** Starts a focus for a task. */
    fun startTimer(id: String?) {
        timer.taskId = id; timer.mode = "focus"; timer.remaining = timerLength()
        run()
    }

    /** Starts or pauses the timer. */
    fun toggleTimer() {
        if (timer.running) { tickTimer(); timer.running = false; return }
        if (timer.remaining <= 0) timer.remaining = timerLength()
        run()
    }

    /** Seconds in a whole timer of the current mode, focus or break. */
    fun timerLength(): Int = 60 * if (timer.mode == "focus") state.settings.focusMinutes else state.settings.breakMinutes

    private fun run() {
        timer.endsAt = SystemClock.elapsedRealtime() + timer.remaining * 1000L
        timer.running = true
    }

    fun tickTimer() {
        if (!timer.running) return
        timer.remaining = ((timer.endsAt - SystemClock.elapsedRealtime() + 999) / 1000).toInt().coerceAtLeast(0)
        if (timer.remaining > 0) return
        val s = state.settings
        if (timer.mode == "focus") {
            state.focusLog += FocusEntry(today(), s.focusMinutes, timer.taskId, task(timer.taskId)?.projectId)
            touch()
            timer.mode = "break"; timer.remaining = timerLength()
            run()
            onTimerComplete?.invoke("Focus done: ${Dates.fmtMinutes(s.focusMinutes)} logged. Take a break.")
        } else {
            timer.mode = "focus"; timer.running = false
            onTimerComplete?.invoke("Break over. Ready to focus again.")
        }
    }

    /** A small sample day: tasks due today and one overdue, two projects, a habit, a goal and a note. */
    private fun demo(): State {
        val today = LocalDate.now()
        val study = Project(name = "Coursework", notes = "Classes and assignments", color = PROJECT_COLORS[0])
        val home = Project(name = "Home", color = PROJECT_COLORS[1])
        val goal = Goal(title = "Pass the Linux exam")
        return State(
            tasks = mutableListOf(
                Task(title = "Finish Linux quiz", priority = "high", due = today.toString(), dueTime = "10:00", projectId = study.id, goalId = goal.id, estimate = 60),
                Task(title = "Read chapter 4", priority = "medium", due = today.toString(), projectId = study.id, goalId = goal.id, estimate = 45),
                Task(title = "Water the plants", priority = "low", due = today.toString(), projectId = home.id, repeat = Repeat("weekly")),
                Task(title = "Pay the electricity bill", priority = "high", due = today.minusDays(1).toString(), projectId = home.id),
            ),
            projects = mutableListOf(study, home),
            habits = mutableListOf(Habit(name = "Read 20 minutes")),
            goals = mutableListOf(goal),
            notes = mutableListOf(Note(title = "Ideas", body = "Plan the week on Sunday evening.")),
            updatedAt = System.currentTimeMillis(),
        )
    }

    companion object {
        val PRIORITIES = listOf("high", "medium", "low", "none")
    }
}
