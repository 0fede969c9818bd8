/*
 * Marker interface that bounds the Event type parameter of ComposeMVIViewModel.
 */
package com.milavio.libraries.core.compose

interface BaseEvent
