/*
 * Base fragment whose view is a ComposeView that renders the subclass's Content. The composition
 * is disposed when the view tree's lifecycle is destroyed, so it lives as long as the fragment's
 * view, not the fragment itself. observeEvents lets subclasses observe SingleEventLiveData with
 * deliveries tied to that same view lifecycle.
 */
package com.milavio.libraries.core.compose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import com.milavio.libraries.core.single_event.SingleEvent
import com.milavio.libraries.core.single_event.SingleEventLiveData

abstract class ComposeFragment : Fragment() {

    @Composable
    abstract fun Content()

    private fun <T> deliverEvent(
        observer: (T) -> Unit,
        event: SingleEvent<T>?
    ) {
        // Null events are skipped, and the observer runs only when getContentIfNotHandled returns
        // a non-null value.
        event?.getContentIfNotHandled()?.let { observer(it) }
    }

    private fun createComposeView(block: @Composable () -> Unit): ComposeView {
        val context = requireContext()
        return ComposeView(context).apply {
            setViewCompositionStrategy(
                strategy = ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent(block)
        }
    }

    fun <T> observeEvents(liveData: SingleEventLiveData<T>, observer: (T) -> Unit) {
        // This uses viewLifecycleOwner, so call it only while the view exists, from onCreateView
        // through onDestroyView. The observation ends on its own when the view is destroyed.
        liveData.observe(viewLifecycleOwner) { deliverEvent(observer, it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = createComposeView({ Content() })
}
