/*
 * A no-argument callback that starts a new task due today, taking the date from the store and the
 * editor states from the caller.
 */
package com.dorralor.agenda.ui

import androidx.compose.runtime.MutableState
import com.dorralor.agenda.data.AgendaStore

private class NewTaskForToday(
    private val store: AgendaStore,
    private val editorId: MutableState<String?>,
    private val editorDue: MutableState<String>,
    private val editorProject: MutableState<String?>,
    private val editorGoal: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // store.today() is read on each call rather than at construction, so a callback kept
        // across midnight still uses the current day.
        newTask(editorId, editorDue, editorProject, editorGoal, editorOpen, due = store.today())
    }
}
