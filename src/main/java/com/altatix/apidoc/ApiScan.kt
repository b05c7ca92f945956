/*
 * Groups a scan's results; only endpoints and diagnostics are required, and the other lists
 * default to empty.
 */
package com.altatix.apidoc

data class ApiScan(
    val endpoints: List<ApiEndpoint>,
    val diagnostics: List<ApiDiagnostic>,
    val sockets: List<ApiSocket> = emptyList(),
    val entries: List<ApiEntry> = emptyList(),
    val pages: List<ApiPage> = emptyList(),
    val actions: List<ApiAction> = emptyList(),
)
