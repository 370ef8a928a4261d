/*
 * Draws the four main tab screens: Today, Tasks, Agenda and Focus. Each one reads store.version
 * first, rebuilds its lists from the store on every composition, and renders rows through
 * TaskList; a tap on a task goes out through onOpenTask. Today and Focus share one focus path,
 * which starts the store's timer for a task, and Today also navigates to Route.FOCUS. The only
 * local state is the Tasks sort key, which is kept across configuration changes.
 */
package com.dorralor.agenda.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dorralor.agenda.data.AgendaStore
import com.dorralor.agenda.data.Dates
import com.dorralor.agenda.ui.ChoiceRow
import com.dorralor.agenda.ui.LocalAgendaColors
import com.dorralor.agenda.ui.Panel
import com.dorralor.agenda.ui.QuickStat
import com.dorralor.agenda.ui.Route
import com.dorralor.agenda.ui.ScreenScroll
import com.dorralor.agenda.ui.timerLabel
import java.time.LocalDate

@Composable
fun TodayScreen(
    store: AgendaStore,
    notify: (String) -> Unit,
    onOpenTask: (String) -> Unit,
    onNewTask: () -> Unit,
    onNavigate: (Route) -> Unit,
) {
    // Reading version makes this composable depend on it, so a change to it re-runs every
    // derivation below.
    store.version
    val today = store.today()
    // Sorting once by due is enough for both lists below, because filter keeps the order: overdue
    // and dueToday each stay in due order.
    val open = store.sortTasks(store.openTasks(), "due")
    val overdue = open.filter(store::isOverdue)
    // Only an exact match with today's date string counts here. Earlier dates are shown only
    // through the Overdue panel.
    val dueToday = open.filter { it.due == today }
    // The timer is started before navigating, so the Focus screen opens with this task's timer
    // already running.
    val focus: (String) -> Unit = { id -> store.startTimer(id); onNavigate(Route.FOCUS) }
    ScreenScroll {
        Panel {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                QuickStat("Open today", "${dueToday.size}", accent = true)
                // Counts over all tasks, not just open ones, because a task finished today has
                // already left openTasks.
                QuickStat("Done today", "${store.state.tasks.count { it.doneOn == today }}")
                QuickStat("Focused today", Dates.fmtMinutes(store.focusedMinutes(today, today)))
            }
        }
        // The whole panel is skipped when nothing is overdue.
        if (overdue.isNotEmpty()) Panel(title = "Overdue", subtitle = "${overdue.size}") {
            TaskList(store, overdue, onOpenTask, focus)
        }
        Panel(title = "Today", subtitle = "${dueToday.size} open") {
            // Both calls run; with no tasks, TaskList draws nothing, so only the message shows.
            if (dueToday.isEmpty()) EmptyState("Nothing due today", "Add a task or pick one from the list.")
            TaskList(store, dueToday, onOpenTask, focus)
            TextButton(onClick = onNewTask) { Text("New task") }
        }
    }
}

@Composable
fun TasksScreen(store: AgendaStore, notify: (String) -> Unit, onOpenTask: (String) -> Unit, onNewTask: () -> Unit) {
    store.version
    // Holds one of the three keys offered below ("due", "priority", "title") and passes it
    // straight to sortTasks.
    var sort by rememberSaveable { mutableStateOf("due") }
    val done = store.state.tasks.filter { it.status == "done" }
    ScreenScroll {
        ChoiceRow("Sort by", listOf("due" to "Due", "priority" to "Priority", "title" to "Title"), sort) { sort = it!! }
        Panel(title = "Open", subtitle = "${store.openTasks().size}") {
            TaskList(store, store.sortTasks(store.openTasks(), sort), onOpenTask)
            TextButton(onClick = onNewTask) { Text("New task") }
        }
        if (done.isNotEmpty()) Panel(title = "Done", subtitle = "${done.size}") {
            TaskList(store, store.sortTasks(done, sort), onOpenTask)
        }
    }
}

@Composable
fun AgendaScreen(store: AgendaStore, notify: (String) -> Unit, onOpenTask: (String) -> Unit) {
    store.version
    val c = LocalAgendaColors.current
    // The week start is parsed as a date so that plusDays(0..6) can yield seven consecutive date
    // strings; each task is matched to a day by comparing those strings with due.
    val start = LocalDate.parse(store.startOfWeek(store.today()))
    ScreenScroll {
        (0L..6L).map { start.plusDays(it).toString() }.forEach { day ->
            val tasks = store.state.tasks.filter { it.due == day }.sortedWith(compareBy({ it.dueTime == null }, { it.dueTime }))
            Panel(title = Dates.relativeDay(day), subtitle = day) {
                if (tasks.isEmpty()) Text("Nothing planned", color = c.faint, fontSize = 10.5.sp)
                TaskList(store, tasks, onOpenTask)
            }
        }
    }
}

@Composable
fun FocusScreen(store: AgendaStore, notify: (String) -> Unit, onOpenTask: (String) -> Unit) {
    store.version
    val c = LocalAgendaColors.current
    val timer = store.timer
    val task = store.task(timer.taskId)
    // A remaining value of 0 means no countdown is under way, so the configured length is shown
    // instead, for example 25:00 by default.
    val shown = if (timer.remaining > 0) timer.remaining else store.timerLength()
    ScreenScroll {
        // Any mode other than "focus" is labelled Break.
        Panel(title = if (timer.mode == "focus") "Focus" else "Break", subtitle = "Focused today: ${Dates.fmtMinutes(store.focusedMinutes(store.today(), store.today()))}") {
            Text(timerLabel(shown), color = c.text, fontSize = 44.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterHorizontally))
            // With no task tied to the timer, store.task returns nothing here and the title line
            // is left out.
            task?.let { t -> Text(t.title, color = c.accent, fontSize = 12.5.sp, modifier = Modifier.clickable { onOpenTask(t.id) }) }
            TextButton(onClick = { store.toggleTimer() }) { Text(if (timer.running) "Pause" else "Start") }
        }
        Panel(title = "Open tasks") {
            // The trailing lambda becomes onFocus: each row gets a Focus button that moves the
            // timer to that task. It does not navigate, since this is already the Focus screen.
            TaskList(store, store.sortTasks(store.openTasks(), "due"), onOpenTask) { store.startTimer(it) }
        }
    }
}
