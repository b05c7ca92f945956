/*
 * An action with its source evidence; uses default to empty.
 */
package com.altatix.apidoc

data class ApiAction(
    val id: String,
    val name: String,
    val framework: String,
    val source: ApiEvidence,
    val uses: List<ApiActionUse> = emptyList(),
)
