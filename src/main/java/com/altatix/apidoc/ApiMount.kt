/*
 * Records a named mount with its kind, prefix and file location.
 */
package com.altatix.apidoc

data class ApiMount(val name: String, val kind: String, val file: String, val line: Int, val prefix: String)
