/*
 * An abstract LiveData of SingleEvent wrappers, optionally seeded with one wrapped value.
 */
package com.milavio.libraries.core.single_event

import androidx.lifecycle.LiveData

abstract class SingleEventLiveData<T> : LiveData<SingleEvent<T>> {
    constructor() : super()
    constructor(value: T) : super(SingleEvent(value))
}
