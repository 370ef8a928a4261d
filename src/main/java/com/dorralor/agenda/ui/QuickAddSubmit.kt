/*
 * Submits the quick-add entry: the text read by quickAddText goes to store.addFromQuickAdd, and
 * the result decides whether to warn or finish.
 */
package com.dorralor.agenda.ui

import androidx.compose.runtime.MutableState
import com.dorralor.agenda.data.AgendaStore
import com.dorralor.agenda.data.Task

private class QuickAddSubmit(
    private val store: AgendaStore,
    private val notify: (String) -> Unit,
    private val onCreated: (Task) -> Unit,
    private val onClose: () -> Unit,
    private val text: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        val added = store.addFromQuickAdd(quickAddText(text))
        when {
            // A null result means nothing was added; onCreated and onClose are skipped, so the
            // entry stays open for another try.
            added == null -> notify("Give the task a title")
            else -> {
                notify("Added · ${added.title}")
                onCreated(added)
                // On success the caller is notified first, then given the new task, and the entry
                // is closed last.
                onClose()
            }
        }
    }
}
