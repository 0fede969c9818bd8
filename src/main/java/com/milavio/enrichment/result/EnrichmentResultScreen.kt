/*
 * Top-level composable for the enrichment result screen, taking no parameters.
 */
package com.milavio.enrichment.result

import androidx.compose.runtime.Composable

@Composable
fun EnrichmentResultScreen() {

}
