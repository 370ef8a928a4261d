/*
 * Builds the settings screen as a scrolling column of panels, each a small composable that takes
 * the shared Settings object and writes one field of it directly, then calls store.touch(). Values
 * go from the store into switches and number fields, and edits go back into the same object.
 * Backup export and import run through two system document-picker launchers. Their callbacks
 * stream JSON through the content resolver and report the outcome through notify. The two
 * destructive actions first raise a flag that shows a confirmation dialog, and the store is
 * changed only from that dialog's confirm handler.
 */
package com.dorralor.agenda.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorralor.agenda.data.AgendaStore
import com.dorralor.agenda.data.Settings
import com.dorralor.agenda.ui.AgendaColors
import com.dorralor.agenda.ui.ConfirmDialog
import com.dorralor.agenda.ui.LocalAgendaColors
import com.dorralor.agenda.ui.Panel
import com.dorralor.agenda.ui.ScreenScroll
import com.dorralor.agenda.ui.TextInput

/**
 * Settings — appearance, week/day, pomodoro, behaviour, priority weights, PC sync, data/backup and about.
 *
 * It edits [store].state.settings in place and calls [AgendaStore.touch] after each change.
 */
@Composable
fun SettingsScreen(
    store: AgendaStore,
    notify: (String) -> Unit,
    onOpenSync: () -> Unit = {},
) {
    val c = LocalAgendaColors.current
    store.version                    // observe writes so the screen reflects changes
    val ctx = LocalContext.current
    val s = store.state.settings

    // Set to true by the "Reset to demo" button in the Data & backup panel. The dialog stays on
    // screen while it is true, and onDismiss sets it back to false.
    var confirmReset by remember { mutableStateOf(false) }
    // Distinct destructive action: empty the data entirely instead of restoring the demo.
    var confirmClear by remember { mutableStateOf(false) }

    /** Applies a settings mutation, then touches the store. */
    fun set(block: () -> Unit) {
        // The mutation runs before touch, so the store is notified only after the new value is in
        // place.
        block()
        store.touch()
    }

    // Export: the user picks where to save; we write the backup JSON there.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri: Uri? ->
        if (uri != null) {
            // Any exception from opening or writing the picked document becomes a notification
            // instead of a crash. The backup is the store's JSON string encoded with toByteArray.
            try {
                ctx.contentResolver.openOutputStream(uri)?.use { it.write(store.exportJson().toByteArray()) }
                notify("Backup saved")
            } catch (_: Exception) { notify("Could not write the backup") }
        }
    }
    // Import: the user picks a backup file; we read it and hand it to the store.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            try {
                // The whole file is read into one string. The result is null when the resolver
                // returns no stream.
                val json = ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                // A null read and a false result from importJson both give the same "not a backup"
                // message.
                if (json != null && store.importJson(json)) notify("Backup imported") else notify("That file is not an Agenda backup")
            } catch (_: Exception) { notify("Could not read that file") }
        }
    }

    // Panels appear in this order top to bottom. Each panel reads s, the same Settings instance,
    // and writes to it.
    ScreenScroll {
        Panel(title = "Appearance", icon = Icons.Filled.Settings) {
            AppearanceSettings(s, c, store)
        }

        Panel(title = "Week & day", icon = Icons.Filled.Settings) {
            WeekDaySettings(c, s, store)
        }

        Panel(title = "Pomodoro", icon = Icons.Filled.Settings) {
            PomodoroSettings(s, c, store)
        }

        Panel(title = "Behaviour", icon = Icons.Filled.Settings) {
            BehaviourSettings(s, store)
        }

        Panel(title = "Priority weights", icon = Icons.Filled.Settings) {
            PrioritySettings(s, store)
        }

        Panel(title = "PC sync", icon = Icons.Filled.PhoneAndroid) {
            PcSyncSettings(c, onOpenSync)
        }

        Panel(title = "Data & backup", icon = Icons.Filled.Download) {
            DataBackupSettings(store, c, exportLauncher, importLauncher, { confirmReset = true }, { confirmClear = true })
        }

        Panel(title = "About", icon = Icons.Filled.Settings) {
            // Builds the About content from the colors and context, then calls its invoke() with
            // that object as the receiver.
            with(SettingsScreenPanelContent(c, ctx)) { invoke() }
        }
    }

    if (confirmReset) {
        ConfirmDialog(
            title = "Reset to the demo day?",
            body = "This replaces all current data with the seeded sample day.",
            confirmLabel = "Reset",
            onConfirm = { store.resetWithDemo(); notify("Demo day restored") },
            onDismiss = { confirmReset = false },
        )
    }
    // Works the same way as the reset dialog, but confirming calls resetEmpty instead of restoring
    // the demo day.
    if (confirmClear) {
        ConfirmDialog(
            title = "Clear all data?",
            body = "Every task, project, habit, goal and note on this phone will be removed. Export a backup first if you need one.",
            confirmLabel = "Clear everything",
            onConfirm = { store.resetEmpty(); notify("All data cleared") },
            onDismiss = { confirmClear = false },
        )
    }
}

/** A label + switch row bound to a boolean setting. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val c = LocalAgendaColors.current
    Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = c.text, fontSize = 12.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A labelled numeric [TextInput] that keeps only digits and writes the parsed value back via [onChange]. */
@Composable
private fun NumberSetting(label: String, value: Int, onChange: (Int) -> Unit) {
    // The remember key is the stored value, so the text resets whenever the value changes from
    // outside. While the user types, the local text is kept as is.
    var text by remember(value) { mutableStateOf(value.toString()) }
    TextInput(
        value = text,
        onChange = { raw ->
            text = raw.filter { it.isDigit() }
            text.toIntOrNull()?.let(onChange)
        },
        label = label,
        singleLine = true,
    )
}

/**
 * An empty or missing theme shows as dark, because only "light" turns the switch off. A toggle
 * writes only "dark" or "light".
 */
@Composable
private fun AppearanceSettings(s: Settings, c: AgendaColors, store: AgendaStore) {
    Text("Theme: ${s.theme}", color = c.muted, fontSize = 10.5.sp)
    SwitchRow("Dark theme", s.theme != "light") { s.theme = if (it) "dark" else "light"; store.touch() }
}

/**
 * Switch on writes 7 and off writes 1. Any stored value other than 7 shows as off.
 */
@Composable
private fun WeekDaySettings(c: AgendaColors, s: Settings, store: AgendaStore) {
    Text("The agenda, review and \"next week\" follow it.", color = c.muted, fontSize = 10.5.sp)
    SwitchRow("Week starts on Sunday", s.weekStart == 7) { s.weekStart = if (it) 7 else 1; store.touch() }
}

/**
 * Each keystroke that leaves a parsable number is saved at once. Typing "25" writes 2 and then 25.
 * Zero is accepted, because only non-digits are filtered.
 */
@Composable
private fun PomodoroSettings(s: Settings, c: AgendaColors, store: AgendaStore) {
    Text("Minutes for the next timer.", color = c.muted, fontSize = 10.5.sp)
    NumberSetting("Focus minutes", s.focusMinutes) { s.focusMinutes = it; store.touch() }
    NumberSetting("Break minutes", s.breakMinutes) { s.breakMinutes = it; store.touch() }
}

/**
 * Binds the askRank flag directly to a switch.
 */
@Composable
private fun BehaviourSettings(s: Settings, store: AgendaStore) {
    SwitchRow("Ask for a priority after adding a task", s.askRank) { s.askRank = it; store.touch() }
}

/**
 * Weights have no upper or lower bound beyond what NumberSetting lets through, which is digits
 * only and no values too large for Int.
 */
@Composable
private fun PrioritySettings(s: Settings, store: AgendaStore) {
    NumberSetting("High weight", s.weightHigh) { s.weightHigh = it; store.touch() }
    NumberSetting("Medium weight", s.weightMedium) { s.weightMedium = it; store.touch() }
    NumberSetting("Low weight", s.weightLow) { s.weightLow = it; store.touch() }
}

/**
 * This panel only calls onOpenSync. The sync screen itself is opened by the caller.
 */
@Composable
private fun PcSyncSettings(c: AgendaColors, onOpenSync: () -> Unit) {
    Text("Sync with the desktop app on your local network.", color = c.muted, fontSize = 10.5.sp)
    TextButton(onClick = onOpenSync) { Text("Open PC sync") }
}

@Composable
private fun DataBackupSettings(
    store: AgendaStore,
    c: AgendaColors,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    onReset: () -> Unit,
    onClear: () -> Unit,
) {
    // Counts are read from the store's current state on each recomposition.
    Text("${store.state.tasks.size} tasks · ${store.state.projects.size} projects", color = c.muted, fontSize = 10.5.sp)
    Row {
        // "agenda-backup.json" is only the suggested file name, and the user can change it in the
        // picker. The MIME type comes from the CreateDocument contract.
        TextButton(onClick = { exportLauncher.launch("agenda-backup.json") }) { Text("Export") }
        // Restricts the picker to files typed application/json.
        TextButton(onClick = { importLauncher.launch(arrayOf("application/json")) }) { Text("Import") }
    }
    Row {
        TextButton(onClick = onReset) { Text("Reset to demo") }
        // Uses the overdue color to mark this as the action that erases data.
        TextButton(onClick = onClear) { Text("Clear all data", color = c.overdue) }
    }
}
