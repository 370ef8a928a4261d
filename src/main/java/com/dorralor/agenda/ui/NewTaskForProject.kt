/*
 * Receives a project id and starts a new task tied to it through newTask, sharing the same five
 * editor states.
 */
package com.dorralor.agenda.ui

import androidx.compose.runtime.MutableState

private class NewTaskForProject(
    private val editorId: MutableState<String?>,
    private val editorDue: MutableState<String>,
    private val editorProject: MutableState<String?>,
    private val editorGoal: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>
) : Function1<String, Unit> {
    override fun invoke(projectId: String) {
        // Only projectId is named, so due and goalId keep their newTask defaults.
        newTask(editorId, editorDue, editorProject, editorGoal, editorOpen, projectId = projectId)
    }
}
