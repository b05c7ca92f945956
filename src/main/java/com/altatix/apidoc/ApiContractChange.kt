/*
 * One contract change for a method and path; source may be null.
 */
package com.altatix.apidoc

data class ApiContractChange(
    val kind: String,
    val method: String,
    val path: String,
    val framework: String,
    val source: ApiEvidence?,
    val changes: List<String> = emptyList(),
)
