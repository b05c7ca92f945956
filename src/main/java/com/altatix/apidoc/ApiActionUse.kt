/*
 * Pairs evidence with a kind string; the companion lists known kind values.
 */
package com.altatix.apidoc

data class ApiActionUse(
    val source: ApiEvidence,
    val kind: String,
) {
    companion object {
        const val FORM = "form"
        const val CALL = "call"
        const val REFERENCE = "reference"
    }
}
