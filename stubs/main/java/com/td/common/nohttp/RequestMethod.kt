/*
 * Stand-in for the NoHttp HTTP client library: HTTP methods used by the SDK.
 */
package com.td.common.nohttp

enum class RequestMethod {
    GET,
    POST
}
