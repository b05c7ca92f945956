/*
 * Pairs a kind and name with optional detail and source evidence.
 */
package com.altatix.apidoc

data class ApiEntry(val kind: String, val name: String, val detail: String?, val source: ApiEvidence)
