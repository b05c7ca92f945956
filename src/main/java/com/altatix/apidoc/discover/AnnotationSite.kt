/*
 * Pairs an annotation's name with its syntax node and its value nodes.
 */
package com.altatix.apidoc.discover

import apidoc.scan.SyntaxNode

data class AnnotationSite(
    val name: String,
    val node: SyntaxNode,
    val values: List<SyntaxNode>,
)
