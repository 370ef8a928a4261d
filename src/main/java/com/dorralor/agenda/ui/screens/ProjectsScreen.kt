/*
 * Shows every project as a card with its open and done counts, its next task, this week's focus
 * minutes and a completion bar, plus a panel listing the tasks of whichever card is selected.
 * Counts and the bar come from projectStats, computed per card on each composition straight from
 * the AgendaStore. Tapping a card toggles the selection; a null selection lists open tasks that
 * have no project. Creating and editing go through ProjectDialog. Deleting goes through a confirm
 * dialog, either from the card or from inside ProjectDialog, and both paths clear a selection that
 * points at the removed project.
 */
package com.dorralor.agenda.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorralor.agenda.data.AgendaStore
import com.dorralor.agenda.data.Dates
import com.dorralor.agenda.data.PROJECT_COLORS
import com.dorralor.agenda.data.Project
import com.dorralor.agenda.ui.ColorSwatches
import com.dorralor.agenda.ui.ConfirmDialog
import com.dorralor.agenda.ui.LocalAgendaColors
import com.dorralor.agenda.ui.Panel
import com.dorralor.agenda.ui.ScreenScroll
import com.dorralor.agenda.ui.TextInput

@Composable
fun ProjectsScreen(
    store: AgendaStore,
    notify: (String) -> Unit,
    onOpenTask: (String) -> Unit,
    onNewTask: (String?) -> Unit
) {
    val c = LocalAgendaColors.current
    // The value is read and discarded; only the read itself has any effect here.
    store.version
    var selected by remember { mutableStateOf<String?>(null) } // null = unassigned tasks
    var dialogOpen by remember { mutableStateOf(false) }
    var editingId by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf<String?>(null) }

    val projects = store.state.projects
    // Only open tasks count as unassigned, so finished tasks without a project never appear in the
    // null-selection list.
    val noProjectTasks = store.openTasks().filter { it.projectId == null }

    ScreenScroll {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${projects.size} project${if (projects.size == 1) "" else "s"}", color = c.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Counts open tasks that carry any project id, whether or not that id matches a
                // project in the list.
                Text("${store.openTasks().count { it.projectId != null }} open tasks assigned", color = c.muted, fontSize = 10.5.sp)
            }
            // Opens the dialog with editingId cleared, so ProjectDialog gets a null id and starts
            // blank.
            Surface(
                modifier = Modifier.clickable { editingId = null; dialogOpen = true },
                shape = RoundedCornerShape(9.dp),
                color = c.accent
            ) { Text("New project", Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = Color.White, fontSize = 11.5.sp, fontWeight = FontWeight.Bold) }
        }

        if (projects.isEmpty()) {
            Panel {
                EmptyState("No projects", "Create a project to group tasks and track focus time per area of work.")
                TextButton(onClick = { editingId = null; dialogOpen = true }) { Text("New project") }
            }
        }

        projects.forEach { p ->
            val stats = projectStats(store, p)
            val isSelected = selected == p.id
            Panel(Modifier, padding = 12.dp) {
                    // Tapping the selected card again sets selection back to null, which switches
                    // the lower panel to unassigned tasks.
                    Row(Modifier.clickable { selected = if (isSelected) null else p.id }, verticalAlignment = Alignment.CenterVertically) {
                        ColorDot(p.color, 11.dp)
                        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                            Text(p.name, color = if (isSelected) c.accent else c.text, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("${stats.open.size} open · ${stats.done.size} done", color = c.muted, fontSize = 10.sp)
                                // next is null when the project has no open tasks, and then the
                                // whole next-task group is left out.
                                stats.next?.let { next ->
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Spacer(Modifier.width(10.dp))
                                        Box(Modifier.size(6.dp).clip(CircleShape).background(priorityColor(next.priority)))
                                        Spacer(Modifier.width(5.dp))
                                        Text(next.title, color = c.muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(0.6f))
                                    }
                                }
                            }
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text(Dates.fmtMinutes(stats.mins), color = c.text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Text("focused", color = c.muted, fontSize = 9.sp)
                        }
                        Spacer(Modifier.width(4.dp))
                        IconButton(onClick = { editingId = p.id; dialogOpen = true }, modifier = Modifier.size(24.dp)) {
                            Icon(Icons.Filled.Edit, contentDescription = "Edit", tint = c.muted, modifier = Modifier.size(15.dp))
                        }
                        IconButton(onClick = { confirmDelete = p.id }, modifier = Modifier.size(24.dp)) {
                            Icon(Icons.Filled.Delete, contentDescription = "Delete", tint = c.muted, modifier = Modifier.size(15.dp))
                        }
                    }
                    // The grey track spans the full width; the coloured bar inside takes
                    // stats.progress of it, so 0.75 fills three quarters.
                    Box(Modifier.fillMaxWidth().padding(top = 9.dp).height(4.dp).clip(CircleShape).background(c.border)) {
                        // p.color must be a string that android.graphics.Color.parseColor accepts,
                        // such as "#RRGGBB".
                        Box(Modifier.fillMaxWidth(stats.progress).fillMaxHeight().clip(CircleShape).background(Color(android.graphics.Color.parseColor(p.color))))
                    }
            }
        }

        // Task breakdown for the selected project
        val shown = if (selected != null) store.state.tasks.filter { it.projectId == selected } else noProjectTasks
        // The title falls back to "Unassigned tasks" whenever store.project returns null.
        Panel(title = store.project(selected)?.name ?: "Unassigned tasks", subtitle = "${shown.size} tasks") {
            if (shown.isEmpty()) Text("No tasks here.", fontSize = 11.sp, modifier = Modifier.padding(vertical = 8.dp))
            else shown.forEach { t -> TaskRow(store, t, onOpen = { onOpenTask(t.id) }) }
            Spacer(Modifier.height(8.dp))
            // Passes the current selection, so a new task is pre-assigned to the selected project,
            // or gets null when unassigned tasks are shown.
            TextButton(onClick = { onNewTask(selected) }, modifier = Modifier.fillMaxWidth()) {
                Text("+ Add task", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    // Closing resets editingId, so the next "New project" opens blank instead of on the last
    // edited project, and clears a selection that the dialog deleted.
    if (dialogOpen) {
        ProjectDialog(store, editingId, notify) {
            dialogOpen = false
            // Clears the selection only when the edited project was the selected one and the store
            // no longer finds it, which means it was deleted from inside the dialog.
            if (selected == editingId && store.project(editingId) == null) selected = null
            editingId = null
        }
    }

    // The dialog renders only while the store still finds the project, so it stops showing once
    // the project is gone, even though confirmDelete keeps the id.
    confirmDelete?.let { id ->
        store.project(id)?.let { p ->
            ConfirmDialog(
                title = "Delete project?",
                body = "“${p.name}” will be removed. Its tasks stay, but lose the project.",
                onConfirm = {
                    if (selected == id) selected = null
                    store.deleteProject(id)
                    notify("Project deleted")
                },
                onDismiss = { confirmDelete = null }
            )
        }
    }
}

/**
 * Splits the project's tasks on status "done". With 3 done and 1 open, progress is 3 / 4 = 0.75,
 * and a project with no tasks gets 0 instead of dividing by zero.
 */
private fun projectStats(store: AgendaStore, p: Project): ProjectStats {
    val tasks = store.state.tasks.filter { it.projectId == p.id }
    val open = tasks.filter { it.status != "done" }
    val done = tasks.filter { it.status == "done" }
    // Focus minutes for the current week
    val mins = store.focusByProject(store.startOfWeek(store.today()), store.today())[p.id] ?: 0
    // The first open task in "due" order becomes the card's next task, or null when nothing is
    // open.
    val next = store.sortTasks(open, "due").firstOrNull()
    return ProjectStats(open, done, mins, next, if (tasks.isEmpty()) 0f else done.size.toFloat() / tasks.size)
}

@Composable
private fun ProjectDialog(store: AgendaStore, projectId: String?, notify: (String) -> Unit, onDone: () -> Unit) {
    val c = LocalAgendaColors.current
    val existing = projectId?.let { store.project(it) }
    // Keying remember on projectId re-seeds the fields when the dialog switches to another
    // project, instead of keeping the previous project's text.
    var name by remember(projectId) { mutableStateOf(existing?.name.orEmpty()) }
    var notes by remember(projectId) { mutableStateOf(existing?.notes.orEmpty()) }
    // A new project's default colour cycles through PROJECT_COLORS by the current project count.
    // With 6 colours and 7 projects, it picks index 7 % 6 = 1.
    var color by remember(projectId) { mutableStateOf(existing?.color ?: PROJECT_COLORS[store.state.projects.size % PROJECT_COLORS.size]) }
    var confirmDelete by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = { store.upsertProject(existing?.id, name, notes, color); notify("Saved"); onDone() }) { Text("Save", fontWeight = FontWeight.Bold) } },
        dismissButton = {
            Row {
                // The delete button appears only when editing an existing project.
                if (existing != null) IconButton(onClick = { confirmDelete = true }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete", tint = c.overdue)
                }
                TextButton(onClick = onDone) { Text("Cancel", color = c.muted) }
            }
        },
        title = { Text(if (existing != null) "Edit project" else "New project", fontSize = 15.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TextInput(name, { name = it }, "Name")
                TextInput(notes, { notes = it }, "Notes", singleLine = false)
                Text("Colour", color = c.muted, fontSize = 10.sp)
                ColorSwatches(color) { color = it }
            }
        },
        containerColor = c.panel
    )

    // This dialog sits on top of the AlertDialog. Confirming deletes the project and calls onDone,
    // which closes both dialogs and lets ProjectsScreen drop a stale selection.
    if (confirmDelete && existing != null) {
        ConfirmDialog(
            title = "Delete project?",
            body = "“${existing.name}” will be removed. Its tasks stay.",
            onConfirm = { store.deleteProject(existing.id); onDone() },
            onDismiss = { confirmDelete = false }
        )
    }
}
