package com.altatix.apidoc.language.python

import com.altatix.apidoc.ApiParameter

/** A route path with its parameters. */
data class PythonPath(val path: String, val parameters: List<ApiParameter>)
