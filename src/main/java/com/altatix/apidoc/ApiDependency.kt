/*
 * A named dependency that can hold nested dependencies and read parameters; only name, kind and
 * from lack defaults.
 */
package com.altatix.apidoc

data class ApiDependency(
    val name: String,
    val kind: String,
    val from: String,
    val parameter: String? = null,
    val security: Boolean = false,
    val scopes: List<String> = emptyList(),
    val source: ApiEvidence? = null,
    val reads: List<ApiParameter> = emptyList(),
    val dependencies: List<ApiDependency> = emptyList(),
    val note: String? = null,
)
