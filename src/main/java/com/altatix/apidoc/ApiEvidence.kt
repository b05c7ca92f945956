/*
 * Points at a file and a span from start line to end line.
 */
package com.altatix.apidoc

data class ApiEvidence(val file: String, val startLine: Int, val endLine: Int)
