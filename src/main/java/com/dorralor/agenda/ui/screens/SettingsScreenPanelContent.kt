/*
 * Shows the about section of the settings panel: three fixed lines of text, then the current size
 * of the agenda state file on disk. The class holds the colors and the Android context. Its
 * ColumnScope extension has to be called inside a Column, and it reads the file length again on
 * every recomposition.
 */
package com.dorralor.agenda.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorralor.agenda.ui.AgendaColors
import java.io.File

class SettingsScreenPanelContent(
    private val colors: AgendaColors,
    private val context: Context
) {
    @Composable
    fun ColumnScope.invoke() {
        Text("AGENDA · Acme Planner",
            color = colors.text, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        Text("Native Android edition · version 1.0.0",
            color = colors.muted, fontSize = 10.5.sp)
        Text(
            "Everything is stored on this device in a single JSON file. No " +
            "account, no cloud service and no analytics. PC sync only talks " +
            "to your desktop app on the local network, and only when you " +
            "turn it on.",
            modifier = Modifier.padding(top = 5.dp),
            color = colors.faint, fontSize = 9.5.sp,
        )

        // Size of the state file; stays 0 if it can't be read.
        var size = 0L
        try {
            // File.length() returns 0 for a missing file, so a state file that has not been
            // written yet shows "0 B".
            size = File(context.filesDir, "agenda-state.json").length()
        } catch (_: Exception) { }
        // A file of exactly 1024 bytes still shows "1024 B". A file of 2560 bytes shows "2 KB"
        // because integer division drops the remainder.
        val sizeStr = if (size > 1024) "State file: ${size / 1024} KB" else "State file: $size B"
        Text(sizeStr, modifier = Modifier.padding(top = 4.dp),
            color = colors.faint, fontSize = 9.sp)
    }
}
