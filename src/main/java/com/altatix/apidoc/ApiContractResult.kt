/*
 * Groups changes with base, head, Int before and after values, and notes.
 */
package com.altatix.apidoc

data class ApiContractResult(
    val base: String,
    val head: String,
    val before: Int,
    val after: Int,
    val changes: List<ApiContractChange>,
    val notes: List<String> = emptyList(),
)
