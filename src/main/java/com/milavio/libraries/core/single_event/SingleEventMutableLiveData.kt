/*
 * Opens event publishing: setEvent (main thread) and postEvent (any thread) each wrap the value in
 * a new SingleEvent.
 */
package com.milavio.libraries.core.single_event

class SingleEventMutableLiveData<T> : SingleEventLiveData<T> {
    constructor(value: T) : super(value)

    fun postEvent(value: T) {
        super.postValue(SingleEvent(value))
    }

    fun setEvent(value: T) {
        super.setValue(SingleEvent(value))
    }

    constructor() : super()
}
