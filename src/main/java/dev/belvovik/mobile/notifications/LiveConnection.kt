package dev.belvovik.mobile.notifications

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * What the live connection shares with the screens: its [state], and a tick on
 * [elevationChanges] or [approvalChanges] whenever the broker reports a change,
 * so open lists re-fetch at once.
 */
object LiveConnection {

    enum class State { OFF, CONNECTING, CONNECTED, WAITING }

    private val _state = MutableStateFlow(State.OFF)
    val state: StateFlow<State> = _state

    // One buffered tick is enough: a collector that is busy re-fetching picks up the latest
    // change when it is done, and a tick with no collector is dropped.
    private val _elevationChanges =
        MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val elevationChanges: SharedFlow<Unit> = _elevationChanges

    private val _approvalChanges =
        MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val approvalChanges: SharedFlow<Unit> = _approvalChanges

    fun setState(state: State) {
        _state.value = state
    }

    fun notifyElevationsChanged() {
        _elevationChanges.tryEmit(Unit)
    }

    fun notifyApprovalsChanged() {
        _approvalChanges.tryEmit(Unit)
    }
}
