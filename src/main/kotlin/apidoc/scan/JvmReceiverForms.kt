/*
 * Extension wrappers that let a SourceContext call context-first helpers as methods, forwarding
 * arguments unchanged.
 */
package apidoc.scan

/** Receiver forms of functions that take the context first. */
internal fun SourceContext.unwrapValueArgument(node: SyntaxNode): SyntaxNode = unwrapValueArgument(this, node)

internal fun SourceContext.evaluateExpression(node: SyntaxNode, constants: Map<String, String>): String? =
    StringConstants.evaluateExpression(this, node, constants)
