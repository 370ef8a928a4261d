/*
 * Receives a goal id and starts a new task tied to it by calling newTask with the five shared
 * editor states.
 */
package com.dorralor.agenda.ui

import androidx.compose.runtime.MutableState

private class NewTaskForGoal(
    private val editorId: MutableState<String?>,
    private val editorDue: MutableState<String>,
    private val editorProject: MutableState<String?>,
    private val editorGoal: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>
) : Function1<String, Unit> {
    override fun invoke(goalId: String) {
        newTask(
            editorId,
            editorDue,
            editorProject,
            editorGoal,
            editorOpen,
            goalId = goalId
        )
    }
}
