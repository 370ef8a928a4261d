package com.dorralor.agenda.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.LowPriority
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Today
import androidx.compose.ui.graphics.vector.ImageVector

enum class Route(val title: String, val sub: String, val icon: ImageVector, val bottom: Boolean = false) {
    TODAY("Today", "What is due now", Icons.Filled.Today, true),
    TASKS("Tasks", "Every task, sorted", Icons.Filled.Checklist, true),
    AGENDA("Agenda", "This week, day by day", Icons.Filled.CalendarMonth, true),
    FOCUS("Focus", "Pomodoro timer", Icons.Filled.Timer, true),
    PRIORITY("Priority", "Tasks by priority", Icons.Filled.LowPriority),
    PROJECTS("Projects", "Group tasks and track focus", Icons.Filled.Folder),
    HABITS("Habits", "Daily ticks and streaks", Icons.Filled.Repeat),
    GOALS("Goals", "Goals and their tasks", Icons.Filled.Flag),
    NOTES("Notes", "Quick notes", Icons.AutoMirrored.Filled.StickyNote2),
    ASSISTANT("Assistant", "What to do next", Icons.Filled.AutoAwesome),
    REVIEW("Review", "Your week in review", Icons.Filled.Insights),
    PC_SYNC("PC sync", "Sync with the desktop app", Icons.Filled.PhoneAndroid),
    SETTINGS("Settings", "Preferences and backup", Icons.Filled.Settings),
}
