package com.milavio.data.common

/**
 * The base URL of the app's server, ending with "/".
 */
interface ServerUrlProvider {
    val url: String
}
