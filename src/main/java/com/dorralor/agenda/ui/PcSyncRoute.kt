/*
 * A no-argument callback that switches the shared route to Route.PC_SYNC.
 */
package com.dorralor.agenda.ui

import androidx.compose.runtime.MutableState

private class PcSyncRoute(
    private val route: MutableState<Route>
) : Function0<Unit> {
    override fun invoke() {
        setRoute(route, Route.PC_SYNC)
    }
}
