package com.melvetix.safety.utils

/**
 * Compile-time constants, copied into the code wherever they are used.
 */
object Config {
    const val ROOT_URL = "https://portal.example/sgp/default/index"

    /**
     * Differs from ROOT_URL only in its path segment.
     */
    const val ROOT_URLV2 = "https://portal.example/sgpv2/default/index"

    const val NOTIFICATION_CHANNEL_ID = "WebViewKeepAliveService"
}
