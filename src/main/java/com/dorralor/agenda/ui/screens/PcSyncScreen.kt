/*
 * Draws the settings form for syncing with a desktop app: a switch, an address field, a Sync now
 * button and a status line. The screen keeps its own copies of enabled and address for the
 * controls and writes every change straight through to pcSync, so the two stay equal. The sync
 * itself and its status text belong to PcSync, and results come back through notify.
 */
package com.dorralor.agenda.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.dorralor.agenda.data.PcSync
import com.dorralor.agenda.ui.LocalAgendaColors
import com.dorralor.agenda.ui.Panel
import com.dorralor.agenda.ui.ScreenScroll
import com.dorralor.agenda.ui.TextInput

@Composable
fun PcSyncScreen(pcSync: PcSync, notify: (String) -> Unit) {
    val c = LocalAgendaColors.current
    var enabled by remember { mutableStateOf(pcSync.enabled) }
    var address by remember { mutableStateOf(pcSync.address) }
    ScreenScroll {
        Panel(title = "PC sync", icon = Icons.Filled.PhoneAndroid) {
            Text("Syncs with the desktop app on your local network, each time the app opens.", color = c.muted, fontSize = 10.5.sp)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Sync with my PC", color = c.text, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // The local copy and pcSync are updated in the same callback, so the switch and
                // the stored setting always match.
                Switch(checked = enabled, onCheckedChange = { enabled = it; pcSync.enabled = it })
            }
            // The text is trimmed on every keystroke before it is stored, so leading or trailing
            // spaces never reach pcSync.address.
            TextInput(address, { address = it.trim(); pcSync.address = address }, "Desktop address (host:port)")
            // Only a blank address disables the button; the switch has no effect on manual
            // syncing.
            TextButton(enabled = address.isNotBlank(), onClick = { pcSync.syncNow(notify) }) { Text("Sync now") }
            Text(pcSync.status, color = c.muted, fontSize = 10.5.sp)
        }
    }
}
