/*
 * Records a call's node, name, nullable receiver and argument nodes.
 */
package com.altatix.apidoc.discover

import apidoc.scan.SyntaxNode

data class CallSite(
    val node: SyntaxNode,
    val name: String,
    val receiver: String?,
    val arguments: List<SyntaxNode>,
)
