/*
 * A one-argument callback that switches the shared route to Route.FOCUS; its string argument is
 * ignored.
 */
package com.dorralor.agenda.ui

import androidx.compose.runtime.MutableState

private class FocusRouteOnTap(
    private val route: MutableState<Route>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        setRoute(route, Route.FOCUS)
    }
}
