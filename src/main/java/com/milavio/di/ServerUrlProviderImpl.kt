/*
 * Supplies the base server URL with a trailing slash appended on each read.
 */
package com.milavio.di

import com.milavio.data.common.ServerUrlProvider
import com.milavio.utils.UrlUtils

class ServerUrlProviderImpl : ServerUrlProvider {
    override val url: String
        get() = UrlUtils.getBaseUrl() + "/"
}
