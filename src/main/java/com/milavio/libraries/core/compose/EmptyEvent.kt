/*
 * Singleton to use as the Event type argument when a screen has no events.
 */
package com.milavio.libraries.core.compose

object EmptyEvent : BaseEvent
