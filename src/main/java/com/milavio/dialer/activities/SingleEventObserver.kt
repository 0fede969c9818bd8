/*
 * Adapts a plain callback to a LiveData Observer of SingleEvent values. onChanged delegates to
 * handleEvent, which ignores null events and passes on only content that getContentIfNotHandled
 * returns.
 */
package com.milavio.dialer.activities

import androidx.lifecycle.Observer
import com.milavio.libraries.core.single_event.SingleEvent

class SingleEventObserver<T>(private val function: (T) -> Unit) : Observer<SingleEvent<T>?> {

    fun handleEvent(event: SingleEvent<T>?) {
        if (event == null) return

        event.getContentIfNotHandled()?.let {
            function.invoke(it)
        }
    }

    override fun onChanged(value: SingleEvent<T>?) {
        handleEvent(value)
    }
}
