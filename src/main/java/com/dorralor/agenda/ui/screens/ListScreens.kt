/*
 * Draws the screens for habits, goals and notes, all of which edit store.state's lists in place.
 * Every change is followed by store.touch(), and each screen reads store.version so that it
 * redraws afterwards. Habits and goals share AddPanel for their one-field create form. Notes have
 * their own two-field form, which serves both creating and editing, and the editing state decides
 * which one a save performs.
 */
package com.dorralor.agenda.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dorralor.agenda.data.AgendaStore
import com.dorralor.agenda.data.Goal
import com.dorralor.agenda.data.Habit
import com.dorralor.agenda.data.Note
import com.dorralor.agenda.ui.LocalAgendaColors
import com.dorralor.agenda.ui.Panel
import com.dorralor.agenda.ui.ScreenScroll
import com.dorralor.agenda.ui.TextInput
import java.time.LocalDate

/** Consecutive ticked days up to today. */
private fun streak(h: Habit): Int = generateSequence(LocalDate.now()) { it.minusDays(1) }.takeWhile { it.toString() in h.days }.count()

/** A panel with one field; its button hands [onAdd] the trimmed text, then clears the field. */
@Composable
private fun AddPanel(title: String, label: String, button: String, onAdd: (String) -> Unit) {
    // Plain remember, so any half-typed text is lost on a configuration change.
    var text by remember { mutableStateOf("") }
    Panel(title = title) {
        TextInput(text, { text = it }, label)
        TextButton(enabled = text.isNotBlank(), onClick = { onAdd(text.trim()); text = "" }) { Text(button) }
    }
}

@Composable
fun HabitsScreen(store: AgendaStore, notify: (String) -> Unit) {
    store.version
    val c = LocalAgendaColors.current
    val today = store.today()
    ScreenScroll {
        // Only the name is given; every other Habit field keeps its default.
        AddPanel("New habit", "Habit", "Add habit") { store.state.habits += Habit(name = it); store.touch() }
        store.state.habits.forEach { h ->
            val done = today in h.days
            Panel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Toggles today's entry in days. The streak then counts back from today: if
                    // days holds today and yesterday but not the day before, it reads 2.
                    IconButton(onClick = { if (done) h.days -= today else h.days += today; store.touch() }) {
                        Icon(if (done) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                            contentDescription = "Tick ${h.name}", tint = if (done) c.green else c.muted)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(h.name, color = c.text, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                        // streak starts at today, so while today is unticked it reads 0, even if
                        // yesterday was ticked.
                        Text("${streak(h)} day streak", color = c.muted, fontSize = 10.sp)
                    }
                    // The removal happens in a click handler rather than during the forEach, so
                    // the list is not changed while it is being iterated.
                    IconButton(onClick = { store.state.habits.remove(h); store.touch() }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Delete ${h.name}", tint = c.muted)
                    }
                }
            }
        }
    }
}

@Composable
fun GoalsScreen(store: AgendaStore, notify: (String) -> Unit, onOpenTask: (String) -> Unit, onNewTask: (String) -> Unit) {
    store.version
    ScreenScroll {
        AddPanel("New goal", "Goal", "Add goal") { store.state.goals += Goal(title = it); store.touch() }
        store.state.goals.forEach { g ->
            val tasks = store.state.tasks.filter { it.goalId == g.id }
            val done = tasks.count { it.status == "done" }
            Panel(title = g.title, subtitle = "$done of ${tasks.size} done") {
                // The empty check avoids 0/0 for a goal with no tasks; one task done out of four
                // gives 0.25.
                LinearProgressIndicator(progress = { if (tasks.isEmpty()) 0f else done.toFloat() / tasks.size }, modifier = Modifier.fillMaxWidth())
                TaskList(store, tasks, onOpenTask)
                Row {
                    // Hands the goal's id to the editor, so a task saved from there gets that
                    // goalId, as the goals test checks.
                    TextButton(onClick = { onNewTask(g.id) }) { Text("+ Add task") }
                    // Deleting a goal keeps its tasks but clears their goalId, so no task is left
                    // pointing at a removed goal.
                    TextButton(onClick = {
                        store.state.goals.remove(g)
                        tasks.forEach { it.goalId = null }
                        store.touch()
                        notify("Goal deleted")
                    }) { Text("Delete goal") }
                }
            }
        }
    }
}

@Composable
fun NotesScreen(store: AgendaStore, notify: (String) -> Unit) {
    store.version
    val c = LocalAgendaColors.current
    // Holds the note being edited; while it is null, the form creates a new note instead.
    var editing by remember { mutableStateOf<Note?>(null) }
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    ScreenScroll {
        Panel(title = if (editing != null) "Edit note" else "New note") {
            TextInput(title, { title = it }, "Title")
            TextInput(body, { body = it }, "Body", singleLine = false)
            // Save stays disabled until the title has text. When editing, the title and body are
            // written into the existing Note; otherwise a new note is appended. The title is
            // trimmed and the body kept as typed. The form then resets to create mode.
            TextButton(enabled = title.isNotBlank(), onClick = {
                editing?.let { it.title = title.trim(); it.body = body } ?: store.state.notes.add(Note(title = title.trim(), body = body))
                store.touch(); editing = null; title = ""; body = ""
                notify("Note saved")
            }) { Text("Save note") }
        }
        store.state.notes.forEach { n ->
            Panel(title = n.title) {
                Text(n.body, color = c.muted, fontSize = 11.sp)
                Row {
                    // Loads the note into the form; nothing changes on the note until Save is
                    // pressed.
                    TextButton(onClick = { editing = n; title = n.title; body = n.body }) { Text("Edit") }
                    TextButton(onClick = { store.state.notes.remove(n); store.touch() }) { Text("Delete") }
                }
            }
        }
    }
}
