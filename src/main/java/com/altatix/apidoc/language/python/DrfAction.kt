/*
 * Immutable record pairing an action's detail flag, methods, URL path and name with its source
 * context and syntax node.
 */
package com.altatix.apidoc.language.python

import apidoc.scan.SourceContext
import apidoc.scan.SyntaxNode

internal data class DrfAction(
    val name: String,
    val detail: Boolean,
    val methods: List<String>,
    val urlPath: String,
    val urlName: String,
    val source: SourceContext,
    val function: SyntaxNode,
)
