/*
 * Base MVI view model. The UI sends each Event to obtainEvent, the subclass publishes the new
 * viewState through setViewState, and one-off SideEffects go out through the sideEffect stream.
 */
package com.milavio.libraries.core.compose

import androidx.lifecycle.ViewModel
import com.milavio.libraries.core.single_event.SingleEventLiveData
import com.milavio.libraries.core.single_event.SingleEventMutableLiveData

abstract class ComposeMVIViewModel<
        State : BaseViewState,
        Event : BaseEvent,
        SideEffect : BaseSideEffect
        > : ViewModel() {

    abstract var viewState: State
        protected set

    // Only the read-only type is exposed, so side effects can be emitted only through
    // sendSideEffect.
    private val sideEffectMutable = SingleEventMutableLiveData<SideEffect>()
    val sideEffect: SingleEventLiveData<SideEffect> = sideEffectMutable

    fun sendSideEffect(sideEffect: SideEffect) {
        sideEffectMutable.postEvent(sideEffect)
    }

    abstract fun obtainEvent(event: Event)
}
