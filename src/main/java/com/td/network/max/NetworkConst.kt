/*
 * Holds the server-parameter key for the TD app id and the adapter version string.
 */
package com.td.network.max

object NetworkConst {
    const val APP_ID = "app_id"
    const val NETWORK_VERSION="1.0.0"
}
