/*
 * Provides the shared task widgets every screen builds on: TaskRow draws one task, TaskList
 * repeats it with an optional Focus button, and small helpers draw empty states, color dots and
 * priority tints. A row talks to the store directly: the tick calls toggleDone, and the second
 * line reads isOverdue and the project name. Opening a task is always left to the caller's
 * callback.
 */
package com.dorralor.agenda.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorralor.agenda.data.AgendaStore
import com.dorralor.agenda.data.Dates
import com.dorralor.agenda.data.Task
import com.dorralor.agenda.ui.LocalAgendaColors

/** What a project's row shows: its open and done tasks, minutes focused this week, the next task and progress. */
data class ProjectStats(val open: List<Task>, val done: List<Task>, val mins: Int, val next: Task?, val progress: Float)

/** A task line: a tick to mark it done or open again, the title, due day and project; tap opens it. */
@Composable
fun TaskRow(store: AgendaStore, task: Task, onOpen: () -> Unit, trailing: @Composable () -> Unit = {}) {
    val c = LocalAgendaColors.current
    val done = task.status == "done"
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen), verticalAlignment = Alignment.CenterVertically) {
        // The tick is its own button inside the clickable row, so tapping it toggles the task
        // without opening it.
        IconButton(onClick = { store.toggleDone(task.id) }, modifier = Modifier.size(32.dp)) {
            Icon(if (done) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = if (done) "Mark open" else "Mark done", tint = if (done) c.green else priorityColor(task.priority))
        }
        Column(Modifier.weight(1f).padding(horizontal = 6.dp, vertical = 4.dp)) {
            Text(task.title, color = if (done) c.muted else c.text, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                textDecoration = if (done) TextDecoration.LineThrough else null)
            val overdue = store.isOverdue(task)
            // listOfNotNull drops missing parts, so a task with a due day and a project but no
            // time yields two parts, such as "<day> · <project>". A null from store.project leaves
            // the project name out.
            val line = listOfNotNull(task.due?.let(Dates::relativeDay), task.dueTime, store.project(task.projectId)?.name)
            // With no due day, time or project, the second line is skipped; an overdue task colors
            // the whole line.
            if (line.isNotEmpty()) Text(line.joinToString(" · "), color = if (overdue) c.overdue else c.muted, fontSize = 10.sp)
        }
        trailing()
    }
}

/** Task rows that open their task; with [onFocus], each has a Focus button. */
@Composable
fun TaskList(store: AgendaStore, tasks: List<Task>, onOpenTask: (String) -> Unit, onFocus: ((String) -> Unit)? = null) {
    tasks.forEach { t ->
        TaskRow(store, t, onOpen = { onOpenTask(t.id) }) {
            // The Focus button appears only when the list was given onFocus.
            onFocus?.let { focus -> TextButton(onClick = { focus(t.id) }) { Text("Focus", fontSize = 11.sp) } }
        }
    }
}

@Composable
fun EmptyState(title: String, text: String) {
    val c = LocalAgendaColors.current
    Column(Modifier.padding(vertical = 8.dp)) {
        Text(title, color = c.text, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        Text(text, color = c.muted, fontSize = 10.5.sp)
    }
}

@Composable
fun ColorDot(color: String, size: Dp) {
    // parseColor throws IllegalArgumentException for a string it cannot read, so callers must pass
    // a color string in a form it accepts.
    Box(Modifier.size(size).clip(CircleShape).background(Color(android.graphics.Color.parseColor(color))))
}

/**
 * Any priority other than the three named ones falls through to the grey default, so the row still
 * draws.
 */
fun priorityColor(priority: String): Color = when (priority) {
    "high" -> Color(0xFFFF6B6B)
    "medium" -> Color(0xFFF2A33A)
    "low" -> Color(0xFF4FA3FF)
    else -> Color(0xFF8A8FA3)
}
