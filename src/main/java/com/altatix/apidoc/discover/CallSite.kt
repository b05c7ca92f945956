package com.altatix.apidoc.discover

import scan.SyntaxNode

/**
 * One call occurrence; receiver is nullable, so a call may carry no receiver name.
 */
internal data class CallSite(
    val node: SyntaxNode,
    val name: String,
    val receiver: String?,
    val arguments: List<SyntaxNode>,
)
