/*
 * Pairs a path string with a text string; both are required and non-null.
 */
package com.altatix.apidoc

data class ApiSource(
    val path: String,
    val text: String,
)
