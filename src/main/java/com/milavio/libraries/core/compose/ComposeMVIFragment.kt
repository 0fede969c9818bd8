/*
 * ComposeFragment bound to one ComposeMVIViewModel: subclasses supply the view model and start
 * observing its side effects in handleSideEffect, which runs once the view exists.
 */
package com.milavio.libraries.core.compose

import android.os.Bundle
import android.view.View

abstract class ComposeMVIFragment<VM : ComposeMVIViewModel<*, *, *>> : ComposeFragment() {

    abstract val viewModel: VM

    abstract fun handleSideEffect()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        handleSideEffect()
    }
}
