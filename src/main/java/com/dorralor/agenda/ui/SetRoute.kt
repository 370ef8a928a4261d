/*
 * A one-argument callback that writes whichever Route it receives into the shared route state.
 */
package com.dorralor.agenda.ui

import androidx.compose.runtime.MutableState

private class SetRoute(
    private val route: MutableState<Route>
) : Function1<Route, Unit> {
    override fun invoke(it: Route) {
        setRoute(route, it)
    }
}
