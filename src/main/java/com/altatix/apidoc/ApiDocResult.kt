/*
 * Bundles a document map with its endpoints, diagnostics and existing spec strings.
 */
package com.altatix.apidoc

data class ApiDocResult(
    val document: Map<String, Any?>,
    val endpoints: List<ApiEndpoint>,
    val diagnostics: List<ApiDiagnostic>,
    val existingSpecs: List<String>,
)
