/*
 * A no-argument callback that starts a new task through newTask, handing over the five shared
 * editor states it works on.
 */
package com.dorralor.agenda.ui

import androidx.compose.runtime.MutableState

private class NewTaskBlank(
    private val editorId: MutableState<String?>,
    private val editorDue: MutableState<String>,
    private val editorProject: MutableState<String?>,
    private val editorGoal: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Passes due as null, unlike NewTaskForToday, which supplies store.today() here.
        newTask(editorId, editorDue, editorProject, editorGoal, editorOpen, due = null)
    }
}
