package com.dorralor.agenda.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorralor.agenda.data.PROJECT_COLORS

/** A rounded card with an optional title row. */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    icon: ImageVector? = null,
    padding: Dp = 14.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalAgendaColors.current
    val shape = RoundedCornerShape(12.dp)
    Column(modifier.fillMaxWidth().clip(shape).background(c.panel).border(1.dp, c.border, shape).padding(padding)) {
        if (title != null) {
            Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                icon?.let { Icon(it, contentDescription = null, tint = c.accent, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)) }
                Text(title, color = c.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                subtitle?.let { Text(it, color = c.muted, fontSize = 10.sp) }
            }
        }
        content()
    }
}

/** The scrolling column every screen is laid out in. */
@Composable
fun ScreenScroll(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PaddingValues(14.dp)),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun TextInput(value: String, onChange: (String) -> Unit, label: String, singleLine: Boolean = true) {
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = singleLine, modifier = Modifier.fillMaxWidth())
}

/** Asks before a destructive action; confirming calls [onConfirm], then [onDismiss] closes it. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String = "Delete",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = LocalAgendaColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text(confirmLabel, color = c.overdue) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = c.muted) } },
        title = { Text(title) },
        text = { Text(body, color = c.muted) },
        containerColor = c.panel,
    )
}

/** The project palette; the picked colour has a ring. */
@Composable
fun ColorSwatches(color: String, onPick: (String) -> Unit) {
    val c = LocalAgendaColors.current
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        PROJECT_COLORS.forEach { hex ->
            val ring = if (hex == color) c.text else Color.Transparent
            Spacer(Modifier.size(26.dp).clip(CircleShape).border(2.dp, ring, CircleShape).padding(3.dp).clip(CircleShape)
                .background(Color(android.graphics.Color.parseColor(hex))).clickable { onPick(hex) })
        }
    }
}

/** A labelled row of options; the selected one is in the accent colour. */
@Composable
fun ChoiceRow(label: String, options: List<Pair<String?, String>>, selected: String?, onPick: (String?) -> Unit) {
    val c = LocalAgendaColors.current
    Text(label, color = c.muted, fontSize = 10.sp)
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        options.forEach { (value, name) ->
            TextButton(onClick = { onPick(value) }) {
                Text(name, color = if (value == selected) c.accent else c.muted, fontWeight = if (value == selected) FontWeight.Bold else null)
            }
        }
    }
}

// Used by the lambda classes in this package.
fun setMoreOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
fun setRoute(state: MutableState<Route>, route: Route) { state.value = route }
fun quickAddText(state: MutableState<String>): String = state.value.trim()

/** Opens the editor on an existing task, clearing the prefill fields. */
fun openTask(
    id: MutableState<String?>, editorDue: MutableState<String>, project: MutableState<String?>,
    goal: MutableState<String?>, open: MutableState<Boolean>, taskId: String,
) {
    id.value = taskId; editorDue.value = ""; project.value = null; goal.value = null; open.value = true
}

/** Opens the editor on a new task pre-filled with [due], [projectId] and [goalId]. */
fun newTask(
    id: MutableState<String?>, editorDue: MutableState<String>, project: MutableState<String?>,
    goal: MutableState<String?>, open: MutableState<Boolean>,
    due: String? = null, projectId: String? = null, goalId: String? = null,
) {
    id.value = null; editorDue.value = due.orEmpty(); project.value = projectId; goal.value = goalId; open.value = true
}
