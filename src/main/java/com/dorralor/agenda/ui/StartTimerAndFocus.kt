/*
 * Starts the store's timer for the given task id, then switches the shared route to Route.FOCUS,
 * in that order on each call.
 */
package com.dorralor.agenda.ui

import androidx.compose.runtime.MutableState
import com.dorralor.agenda.data.AgendaStore

private class StartTimerAndFocus(
    private val store: AgendaStore,
    private val route: MutableState<Route>
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        store.startTimer(id)
        setRoute(route, Route.FOCUS)
    }
}
