/*
 * Carries a diagnostic code and message, with source evidence that defaults to null.
 */
package com.altatix.apidoc

data class ApiDiagnostic(
    val code: String,
    val message: String,
    val source: ApiEvidence? = null,
)
