/*
 * Wraps a value so getContentIfNotHandled returns it once, then null, while peekContent always
 * returns it.
 */
package com.milavio.libraries.core.single_event

open class SingleEvent<out T>(private val content: T) {
    private var handled = false
    fun getContentIfNotHandled(): T? = if(handled) null else {
        handled = true
        content
    }

    val hasBeenHandled get() = handled
    fun peekContent() = content

}
