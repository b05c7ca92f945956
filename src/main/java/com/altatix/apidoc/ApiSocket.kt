/*
 * Socket record that requires a source and a nullable path; the other fields default to null or
 * empty.
 */
package com.altatix.apidoc

data class ApiSocket(
    val path: String?,
    val source: ApiEvidence,
    val framework: String? = null,
    val handler: ApiEvidence? = null,
    val dependencies: List<ApiDependency> = emptyList(),
    val mount: ApiMount? = null,
)
