package com.milavio.domain.features.shared

/**
 * Contract to open a link with a title
 */
interface WebViewCommander {
    /**
     * Returns nothing, so the caller never learns whether the link opened.
     */
    fun openLink(url: String, title: String)
}
