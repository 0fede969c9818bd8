/*
 * Fragment whose Content composable ComposeFragment places into the ComposeView it creates.
 */
package com.milavio.enrichment.result

import androidx.compose.runtime.Composable
import com.milavio.libraries.core.compose.ComposeFragment

class EnrichmentResultFragment : ComposeFragment() {

    @Composable
    override fun Content() {
    }

}
