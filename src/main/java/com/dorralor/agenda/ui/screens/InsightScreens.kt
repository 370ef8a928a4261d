/*
 * Builds three screens from open tasks: Priority groups them by level, Assistant shows the top of
 * store.ranked with a short check-up, and Review totals the current week. None of these screens
 * navigates by itself: buttons pass a string key to onAction, and the caller maps that key to a
 * screen. Review is the only one that writes, moving overdue tasks to today.
 */
package com.dorralor.agenda.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.dorralor.agenda.data.AgendaStore
import com.dorralor.agenda.data.Dates
import com.dorralor.agenda.ui.LocalAgendaColors
import com.dorralor.agenda.ui.Panel
import com.dorralor.agenda.ui.QuickStat
import com.dorralor.agenda.ui.ScreenScroll

@Composable
fun PriorityScreen(store: AgendaStore, notify: (String) -> Unit, onOpenTask: (String) -> Unit, onAction: (String) -> Unit) {
    store.version
    val c = LocalAgendaColors.current
    // Sorted once by due; each priority group below keeps that order because filter preserves it.
    val open = store.sortTasks(store.openTasks(), "due")
    ScreenScroll {
        Row {
            TextButton(onClick = { onAction("ranked") }) { Text("Ranked list") }
            TextButton(onClick = { onAction("order") }) { Text("All tasks") }
            TextButton(onClick = { onAction("setranks") }) { Text("Weights") }
        }
        // Panels follow the order of PRIORITIES, and a task whose priority is not in that list
        // appears in none of them.
        AgendaStore.PRIORITIES.forEach { p ->
            val tasks = open.filter { it.priority == p }
            // For example, "medium" becomes the title "Medium".
            Panel(title = p.replaceFirstChar(Char::uppercase), subtitle = "${tasks.size}") {
                if (tasks.isEmpty()) Text("No tasks", color = c.faint, fontSize = 10.5.sp)
                TaskList(store, tasks, onOpenTask)
            }
        }
    }
}

@Composable
fun AssistantScreen(store: AgendaStore, notify: (String) -> Unit, onOpenTask: (String) -> Unit, onAction: (String) -> Unit) {
    store.version
    val c = LocalAgendaColors.current
    val open = store.openTasks()
    ScreenScroll {
        Panel(title = "Do next", subtitle = "by priority weight") {
            // The order comes entirely from store.ranked, which the tests show follows the
            // priority weights in Settings; at most five tasks are shown.
            val top = store.ranked().take(5)
            if (top.isEmpty()) EmptyState("All clear", "No open tasks.")
            TaskList(store, top, onOpenTask)
        }
        Panel(title = "Check-up") {
            // Both counts are taken over the same open list, so done tasks never count as overdue
            // or undated.
            Text("${open.count(store::isOverdue)} overdue · ${open.count { it.due == null }} without a due date",
                color = c.text, fontSize = 12.sp)
            Row {
                TextButton(onClick = { onAction("settings") }) { Text("Priority weights") }
                TextButton(onClick = { onAction("pcSync") }) { Text("PC sync") }
            }
        }
    }
}

@Composable
fun ReviewScreen(store: AgendaStore, notify: (String) -> Unit) {
    store.version
    val c = LocalAgendaColors.current
    val today = store.today()
    // A range of strings: in compares lexically, which matches date order as long as both ends and
    // doneOn share the same zero-padded year-month-day form.
    val week = store.startOfWeek(today)..today
    // A null doneOn gives null, which is not equal to true, so tasks that were never finished are
    // excluded.
    val done = store.state.tasks.filter { t -> t.doneOn?.let { it in week } == true }
    val overdue = store.openTasks().filter(store::isOverdue)
    ScreenScroll {
        Panel(title = "This week", subtitle = "since ${Dates.relativeDay(week.start)}") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                QuickStat("Done", "${done.size}", accent = true)
                QuickStat("Focused", Dates.fmtMinutes(store.focusedMinutes(week.start, today)))
                // Sums, over all habits, the number of ticked days that fall within the week.
                QuickStat("Habit ticks", "${store.state.habits.sumOf { h -> h.days.count { it in week } }}")
            }
        }
        Panel(title = "Done this week") {
            if (done.isEmpty()) Text("Nothing done yet", color = c.faint, fontSize = 10.5.sp)
            // These rows open nothing when tapped, although their ticks still toggle the task.
            done.forEach { t -> TaskRow(store, t, onOpen = {}) }
        }
        Panel(title = "Overdue", subtitle = "${overdue.size}") {
            // The button stays disabled when nothing is overdue. Its handler sets due directly on
            // the task objects, then calls touch() so the store registers the edit. The count in
            // the message is the size of the list captured at composition time.
            TextButton(enabled = overdue.isNotEmpty(), onClick = {
                overdue.forEach { it.due = today }
                store.touch()
                notify("Moved ${overdue.size} overdue tasks to today")
            }) { Text("Move overdue to today") }
        }
    }
}
