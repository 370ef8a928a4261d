/*
 * A no-argument callback that clears the shared moreOpen flag through setMoreOpen.
 */
package com.dorralor.agenda.ui

import androidx.compose.runtime.MutableState

private class CloseMoreMenu(private val moreOpen: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        setMoreOpen(moreOpen, false)
    }
}
