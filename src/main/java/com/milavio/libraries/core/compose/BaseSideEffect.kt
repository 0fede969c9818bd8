/*
 * Marker interface that bounds ComposeMVIViewModel's SideEffect type; DefaultSideEffect also
 * extends it.
 */
package com.milavio.libraries.core.compose

interface BaseSideEffect
