/*
 * Describes a framework page at a path, with source evidence.
 */
package com.altatix.apidoc

/**
 * Only the first four fields lack defaults.
 */
data class ApiPage(
    val path: String,
    val framework: String,
    val source: ApiEvidence,
    val component: String?,
    val layouts: List<ApiEvidence> = emptyList(),
    val loader: ApiEvidence? = null,
    val action: ApiEvidence? = null,
    val actions: List<String> = emptyList(),
    val notes: List<String> = emptyList()
)
