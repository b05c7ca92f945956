package com.altatix.apidoc.discover

import scan.SyntaxNode

/**
 * One annotation occurrence: its name, the node it was read from, and its argument nodes.
 */
internal data class AnnotationSite(
    val name: String,
    val node: SyntaxNode,
    val values: List<SyntaxNode>,
)
