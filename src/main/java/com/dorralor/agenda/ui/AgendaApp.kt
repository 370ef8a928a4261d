/*
 * Root Compose screen of the app. It keeps the current route and the open/closed state of every
 * dialog in remembered state, and draws a top bar with the timer toggle and quick add. A bottom
 * bar holds four fixed tabs plus a More sheet for the other routes, and a `when` picks the screen
 * for the current route. Creating a task through quick add or the task editor stores the new id in
 * `rankNewTaskId`, which opens the ranking dialog until that dialog closes. Two effects tie this
 * composition to the store: one installs the snackbar callback for timer completions, the other
 * ticks the timer.
 */
package com.dorralor.agenda.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorralor.agenda.R
import com.dorralor.agenda.data.AgendaStore
import com.dorralor.agenda.data.Dates
import com.dorralor.agenda.data.PcSync
import com.dorralor.agenda.data.QuickAdd
import com.dorralor.agenda.data.Task
import com.dorralor.agenda.ui.screens.AgendaScreen
import com.dorralor.agenda.ui.screens.AssistantScreen
import com.dorralor.agenda.ui.screens.FocusScreen
import com.dorralor.agenda.ui.screens.GoalsScreen
import com.dorralor.agenda.ui.screens.HabitsScreen
import com.dorralor.agenda.ui.screens.NotesScreen
import com.dorralor.agenda.ui.screens.PcSyncScreen
import com.dorralor.agenda.ui.screens.PriorityScreen
import com.dorralor.agenda.ui.screens.ProjectsScreen
import com.dorralor.agenda.ui.screens.ReviewScreen
import com.dorralor.agenda.ui.screens.SettingsScreen
import com.dorralor.agenda.ui.screens.TasksScreen
import com.dorralor.agenda.ui.screens.TodayScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Tabs shown directly in the bar, in this order. Every other route is reached through the More
 * sheet, which lists routes whose `bottom` flag is false.
 */
private val BOTTOM_ROUTES = listOf(Route.TODAY, Route.TASKS, Route.AGENDA, Route.FOCUS)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgendaApp(store: AgendaStore, pcSync: PcSync) {
    val c = LocalAgendaColors.current
    // Held with `remember`, not `rememberSaveable`, so the route and dialog flags reset to their
    // defaults (Today, everything closed) when the activity is recreated.
    var route by remember { mutableStateOf(Route.TODAY) }
    var moreOpen by remember { mutableStateOf(false) }
    var quickAddOpen by remember { mutableStateOf(false) }
    var editorOpen by remember { mutableStateOf(false) }
    // Inputs for TaskEditorDialog. A null task id means a new task; the due, project and goal
    // values only prefill that new task.
    var editorTaskId by remember { mutableStateOf<String?>(null) }
    var editorDueDate by remember { mutableStateOf<String?>(null) }
    var editorProjectId by remember { mutableStateOf<String?>(null) }
    var editorGoalId by remember { mutableStateOf<String?>(null) }
    // When this is non-null, RankNewTaskDialog is shown for that task. Quick add and the editor
    // set it, and the dialog's close callback clears it.
    var rankNewTaskId by remember { mutableStateOf<String?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Each message gets its own coroutine. `showSnackbar` suspends until the snackbar is
    // dismissed, so a burst of messages is shown one after another rather than overwriting each
    // other.
    val notify: (String) -> Unit = { msg -> scope.launch { snackbar.showSnackbar(msg) } }

    // Show timer completions as a snackbar.
    LaunchedEffect(Unit) {
        // Assigned once when AgendaApp enters composition. The lambda uses this composable's
        // scope, so snackbars only appear while it is on screen.
        store.onTimerComplete = { msg -> scope.launch { snackbar.showSnackbar(msg) } }
    }
    // Tick the timer twice a second.
    LaunchedEffect(Unit) {
        // Runs until AgendaApp leaves composition, which cancels the effect. `tickTimer` is called
        // every 500 ms whether or not the timer is running.
        while (true) {
            delay(500)
            store.tickTimer()
        }
    }

    // Clears the prefill fields so that values left by an earlier `newTask` call do not carry into
    // editing an existing task.
    fun openTask(id: String) {
        editorTaskId = id; editorDueDate = null; editorProjectId = null; editorGoalId = null; editorOpen = true
    }
    fun newTask(due: String? = null, projectId: String? = null, goalId: String? = null) {
        editorTaskId = null; editorDueDate = due; editorProjectId = projectId; editorGoalId = goalId; editorOpen = true
    }

    // System back: close the sheet first, then leave any non-Today route, then the app.
    BackHandler(enabled = route != Route.TODAY || moreOpen) {
        // The sheet takes precedence. For example, on Notes with More open, the first back press
        // only closes the sheet and the second returns to Today. On Today with the sheet closed
        // the handler is disabled, so the system handles back.
        if (moreOpen) moreOpen = false else route = Route.TODAY
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(modifier = Modifier.clickable { route = Route.TODAY }, verticalAlignment = Alignment.CenterVertically) {
                        Icon(painterResource(R.drawable.ic_logo), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(9.dp))
                        Text("Local Agenda", fontWeight = FontWeight.Bold, color = c.text)
                    }
                },
                actions = {
                    IconButton(onClick = { store.toggleTimer() }) {
                        // Tint priority: green while the timer runs, otherwise the accent colour
                        // on the Focus route, otherwise muted.
                        Icon(Icons.Filled.Timer, contentDescription = "Timer",
                            tint = if (store.timer.running) c.green else if (route == Route.FOCUS) c.accent else c.muted)
                    }
                    IconButton(onClick = { quickAddOpen = true }) {
                        Icon(Icons.Filled.Add, contentDescription = "Quick add", tint = c.muted)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.bg),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = c.panel, tonalElevation = 0.dp) {
                // Choosing any tab also closes the More sheet, so the sheet never stays open over
                // a new screen.
                BOTTOM_ROUTES.forEach { r ->
                    NavigationBarItem(
                        selected = route == r,
                        onClick = { route = r; moreOpen = false },
                        icon = { Icon(r.icon, contentDescription = r.title, modifier = Modifier.size(19.dp)) },
                        label = { Text(r.title, fontSize = 9.sp) },
                    )
                }
                // Highlighted whenever the current route is not a bottom-bar route. This check is
                // equivalent to `!route.bottom`.
                NavigationBarItem(
                    selected = Route.entries.any { !it.bottom && it == route },
                    onClick = { moreOpen = true },
                    icon = { Icon(Icons.Filled.Menu, contentDescription = "More", modifier = Modifier.size(19.dp)) },
                    label = { Text("More", fontSize = 9.sp) },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = c.bg,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Each screen receives its navigation callbacks as lambdas. Any Route value without a
            // branch here leaves the content area empty.
            when (route) {
                Route.TODAY -> TodayScreen(store, notify, ::openTask, { newTask() }) { route = it }
                Route.TASKS -> TasksScreen(store, notify, ::openTask) { newTask() }
                // PriorityScreen reports navigation as string ids. Only these three are mapped,
                // and any other id is ignored.
                Route.PRIORITY -> PriorityScreen(store, notify, ::openTask) { id ->
                    when (id) {
                        "ranked" -> route = Route.ASSISTANT
                        "order" -> route = Route.TASKS
                        "setranks" -> route = Route.SETTINGS
                    }
                }
                Route.AGENDA -> AgendaScreen(store, notify, ::openTask)
                Route.FOCUS -> FocusScreen(store, notify, ::openTask)
                // New tasks started from a project are prefilled with that project's id. Goals
                // below work the same way with the goal id.
                Route.PROJECTS -> ProjectsScreen(store, notify, ::openTask) { pid -> newTask(projectId = pid) }
                Route.HABITS -> HabitsScreen(store, notify)
                Route.GOALS -> GoalsScreen(store, notify, ::openTask) { gid -> newTask(goalId = gid) }
                Route.NOTES -> NotesScreen(store, notify)
                // Only "settings" and "pcSync" change the route here; other actions are ignored.
                Route.ASSISTANT -> AssistantScreen(store, notify, ::openTask) { act ->
                    when (act) {
                        "settings" -> route = Route.SETTINGS
                        "pcSync" -> route = Route.PC_SYNC
                    }
                }
                Route.REVIEW -> ReviewScreen(store, notify)
                Route.PC_SYNC -> PcSyncScreen(pcSync, notify)
                Route.SETTINGS -> SettingsScreen(store, notify) { route = Route.PC_SYNC }
                else -> {}
            }
        }
    }

    // Drawn after the Scaffold, so the sheet appears above the current screen.
    if (moreOpen) {
        AlertDialog(
            onDismissRequest = { moreOpen = false },
            confirmButton = { TextButton(onClick = { moreOpen = false }) { Text("Close") } },
            title = { Text("More") },
            text = {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    // Routes are listed in enum order, with each title and subtitle taken from the
                    // Route entry.
                    Route.entries.filter { !it.bottom }.forEach { r ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { route = r; moreOpen = false }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(r.icon, contentDescription = null, tint = c.accent, modifier = Modifier.size(19.dp))
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(r.title, color = c.text, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                                Text(r.sub, color = c.muted, fontSize = 10.sp)
                            }
                        }
                    }
                }
            },
            containerColor = c.panel,
        )
    }

    if (quickAddOpen) {
        // Quick add and the editor both report new tasks the same way, so either one leads to the
        // ranking dialog.
        QuickAddDialog(store, notify, { task -> rankNewTaskId = task.id }, { quickAddOpen = false })
    }

    if (editorOpen) {
        TaskEditorDialog(
            store,
            editorTaskId,
            editorDueDate,
            editorProjectId,
            editorGoalId,
            { editorOpen = false },
            { task -> rankNewTaskId = task.id },
        )
    }

    // Stays open as long as the id is set, independent of which dialog created the task.
    rankNewTaskId?.let { id ->
        RankNewTaskDialog(store, id, notify) { rankNewTaskId = null }
    }
}

@Composable
private fun QuickAddDialog(
    store: AgendaStore,
    notify: (String) -> Unit,
    onCreated: (Task) -> Unit,
    onClose: () -> Unit,
) {
    val c = LocalAgendaColors.current
    var text by remember { mutableStateOf("") }
    // Live preview parse, recomputed only when the text changes. The Add button parses again when
    // clicked instead of reusing `q`.
    val q = remember(text) { QuickAdd.parse(text, store.state.projects, store.state.settings.weekStart) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(enabled = text.isNotBlank(), onClick = {
                val parsed = QuickAdd.parse(text, store.state.projects, store.state.settings.weekStart)
                val created = store.createTaskFromParsed(parsed)
                onClose()
                if (created != null) {
                    // The dialog has already closed by this point. When the store returns null, no
                    // ranking dialog opens and no snackbar is shown.
                    onCreated(created)
                    // The message depends only on whether the parser found a due date, not on a
                    // time or project.
                    notify(if (parsed.due != null) "Task added and scheduled"
                           else "Task added. It needs a real due date before it feeds the agenda")
                }
            }) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel", color = c.muted) } },
        title = { Text("Quick add") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The placeholder shows the inline markers the parser reads: @ for a project, +
                // for a repeat, ~ for an estimate, ! for priority and // for a block.
                OutlinedTextField(
                    value = text, onValueChange = { text = it },
                    placeholder = { Text("Finish Linux quiz @coursework +weekly ~60min !high //deep Monday", color = c.faint, fontSize = 11.sp) },
                    textStyle = TextStyle(color = c.text, fontSize = 12.5.sp),
                    shape = RoundedCornerShape(9.dp), modifier = Modifier.fillMaxWidth(),
                )
                // The preview is hidden for blank input, matching the disabled Add button.
                if (text.isNotBlank()) {
                    // Builds one line per field the parser recognised, so fields it did not find
                    // produce no line.
                    val lines = buildList {
                        add(q.title)
                        // A time, when parsed, is appended to the relative day after " · ".
                        q.due?.let { due -> add("Due ${Dates.relativeDay(due)}${q.dueTime?.let { " · $it" } ?: ""}") }
                        // The string "none" marks a missing priority, so no line is added for it.
                        if (q.priority != "none") add("Priority: ${q.priority}")
                        // A project line appears only if the parsed id still resolves to a project
                        // in the store.
                        q.projectId?.let { id -> store.project(id)?.name?.let { add("Project: $it") } }
                        // An estimate of zero or less means none was given.
                        if (q.estimate > 0) add("Estimate: ${Dates.fmtMinutes(q.estimate)}")
                        q.time?.let { add("Block: $it") }
                        // All tags go on a single line, each prefixed with #.
                        if (q.tags.isNotEmpty()) add(q.tags.joinToString(" ") { "#$it" })
                        q.repeat?.let { add("Repeats ${it.kind}") }
                    }
                    Text(lines.joinToString("\n"), color = c.muted, fontSize = 10.5.sp)
                }
                Text("Tags, priority, project, estimate, repeat and dates are read automatically.", color = c.faint, fontSize = 9.5.sp)
            }
        },
        containerColor = c.panel,
    )
}

/**
 * Clamps negative input to zero and never rolls over into hours. For example, 125 seconds gives
 * "02:05" and 3725 seconds gives "62:05". `Locale.US` keeps the digits ASCII on every device
 * locale.
 */
fun timerLabel(seconds: Int): String {
    val s = seconds.coerceAtLeast(0)
    return String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
}

@Composable
fun QuickStat(label: String, value: String, accent: Boolean = false) {
    val c = LocalAgendaColors.current
    Column {
        Text(label.uppercase(), color = c.muted, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
        Text(value, color = if (accent) c.accent else c.text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}
