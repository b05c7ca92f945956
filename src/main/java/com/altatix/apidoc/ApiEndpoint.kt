package com.altatix.apidoc

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Only id, method, path, framework and source lack defaults. Though hidden from JSON, context
 * still counts in equals and hashCode, so endpoints differing only in context are unequal.
 */
data class ApiEndpoint(
    val id: String,
    val method: String,
    val path: String,
    val framework: String,
    val source: ApiEvidence,
    val parameters: List<ApiParameter> = emptyList(),
    val requestSchema: Map<String, Any>? = null,
    val responseSchema: Map<String, Any>? = null,
    val status: String? = null,
    val description: String? = null,
    val unresolved: List<String> = emptyList(),
    /** Declared response media type. Defaults to `application/json`. */
    val responseMediaType: String = "application/json",
    /** Whether the request body must be provided. `null` means unknown. */
    val requestRequired: Boolean? = null,
    /** Handler context text, excluded from JSON output. */
    @get:JsonIgnore
    val context: String = "",
    val dependencies: List<ApiDependency> = emptyList(),
    val mount: ApiMount? = null,
    val handler: ApiEvidence? = null,
    val name: String? = null,
)
