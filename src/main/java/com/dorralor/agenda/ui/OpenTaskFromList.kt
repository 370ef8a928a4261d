/*
 * Receives a task id and opens that task through openTask, which works on the five shared editor
 * states.
 */
package com.dorralor.agenda.ui

import androidx.compose.runtime.MutableState

private class OpenTaskFromList(
    private val editorId: MutableState<String?>,
    private val editorDue: MutableState<String>,
    private val editorProject: MutableState<String?>,
    private val editorGoal: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // The body is the same as in the other OpenTaskFrom classes; only the class name differs.
        openTask(editorId, editorDue, editorProject, editorGoal, editorOpen, it)
    }
}
