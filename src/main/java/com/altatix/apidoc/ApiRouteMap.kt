package com.altatix.apidoc

/**
 * The [pages] and the page [actions] of a scan.
 */
data class ApiRouteMap(
    val pages: List<ApiPage>,
    val actions: List<ApiAction>,
)
