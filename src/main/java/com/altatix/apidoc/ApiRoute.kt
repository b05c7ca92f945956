/*
 * Holds one route in read-only fields; method, path, framework, line and endLine are required,
 * while the rest default to false, null or empty lists.
 */
package com.altatix.apidoc

data class ApiRoute(
    val method: String,
    val path: String,
    val framework: String,
    val line: Int,
    val endLine: Int,
    val websocket: Boolean = false,
    val handler: ApiEvidence? = null,
    val file: String? = null,
    val summary: String? = null,
    val mount: ApiMount? = null,
    val dependencies: List<ApiDependency> = emptyList(),
    val parameters: List<ApiParameter> = emptyList(),
    // `null` when the route is unnamed.
    val name: String? = null,
)
