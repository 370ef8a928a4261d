package com.dorralor.agenda.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorralor.agenda.data.AgendaStore
import com.dorralor.agenda.data.Task
import java.time.LocalDate

/** Creates a task (null [taskId], pre-filled with [due], [projectId] and [goalId]) or edits one. */
@Composable
fun TaskEditorDialog(
    store: AgendaStore,
    taskId: String?,
    due: String?,
    projectId: String?,
    goalId: String?,
    onClose: () -> Unit,
    onCreated: (Task) -> Unit,
) {
    val c = LocalAgendaColors.current
    val existing = store.task(taskId)
    val t = existing ?: Task(title = "", due = due, projectId = projectId, goalId = goalId)
    var title by remember(taskId) { mutableStateOf(t.title) }
    var notes by remember(taskId) { mutableStateOf(t.notes) }
    var dueDate by remember(taskId) { mutableStateOf(t.due.orEmpty()) }
    var dueTime by remember(taskId) { mutableStateOf(t.dueTime.orEmpty()) }
    var estimate by remember(taskId) { mutableStateOf(if (t.estimate > 0) t.estimate.toString() else "") }
    var priority by remember(taskId) { mutableStateOf(t.priority) }
    var project by remember(taskId) { mutableStateOf(t.projectId) }
    var goal by remember(taskId) { mutableStateOf(t.goalId) }
    var confirmDelete by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(enabled = title.isNotBlank(), onClick = {
                val saved = t.copy(
                    title = title.trim(), notes = notes, priority = priority, projectId = project, goalId = goal,
                    due = runCatching { LocalDate.parse(dueDate.trim()).toString() }.getOrNull(),
                    dueTime = dueTime.trim().ifBlank { null }, estimate = estimate.toIntOrNull() ?: 0,
                )
                store.saveTask(saved)
                onClose()
                if (existing == null) onCreated(saved)
            }) { Text("Save", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            Row {
                if (existing != null) IconButton(onClick = { confirmDelete = true }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete task", tint = c.overdue)
                }
                TextButton(onClick = onClose) { Text("Cancel", color = c.muted) }
            }
        },
        title = { Text(if (existing != null) "Edit task" else "New task", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                TextInput(title, { title = it }, "Title")
                TextInput(notes, { notes = it }, "Notes", singleLine = false)
                TextInput(dueDate, { dueDate = it }, "Due date (yyyy-MM-dd)")
                TextInput(dueTime, { dueTime = it }, "Due time (HH:mm)")
                TextInput(estimate, { estimate = it.filter(Char::isDigit) }, "Estimate (minutes)")
                ChoiceRow("Priority", AgendaStore.PRIORITIES.map { it to it.replaceFirstChar(Char::uppercase) }, priority) { priority = it!! }
                ChoiceRow("Project", listOf(null to "None") + store.state.projects.map { it.id to it.name }, project) { project = it }
                ChoiceRow("Goal", listOf(null to "None") + store.state.goals.map { it.id to it.title }, goal) { goal = it }
            }
        },
        containerColor = c.panel,
    )

    if (confirmDelete && existing != null) {
        ConfirmDialog(
            title = "Delete task?",
            body = "“${existing.title}” will be removed.",
            onConfirm = { store.deleteTask(existing.id); onClose() },
            onDismiss = { confirmDelete = false },
        )
    }
}

/** Asks the priority of a task just added; closes at once when askRank is off or the task is gone. */
@Composable
fun RankNewTaskDialog(store: AgendaStore, taskId: String, notify: (String) -> Unit, onClose: () -> Unit) {
    val c = LocalAgendaColors.current
    val task = store.task(taskId)
    if (task == null || !store.state.settings.askRank) {
        LaunchedEffect(taskId) { onClose() }
        return
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Row {
                listOf("high", "medium", "low").forEach { p ->
                    TextButton(onClick = { task.priority = p; store.touch(); notify("Priority: $p"); onClose() }) {
                        Text(p.replaceFirstChar(Char::uppercase))
                    }
                }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Skip", color = c.muted) } },
        title = { Text("How important is it?") },
        text = { Text(task.title, color = c.text) },
        containerColor = c.panel,
    )
}
