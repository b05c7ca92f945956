package apidoc.scan

/** The receiver forms the JVM scanners call, joined to the functions that take the context first. */
internal fun SourceContext.unwrapValueArgument(node: SyntaxNode): SyntaxNode = unwrapValueArgument(this, node)

internal fun SourceContext.evaluateExpression(node: SyntaxNode, constants: Map<String, String>): String? =
    StringConstants.evaluateExpression(this, node, constants)

/** The schema of [typeName] as seen from [filePath]: the Ktor spelling of [PageIndex.summarize]. */
internal fun PageIndex.resolveSchema(typeName: String, filePath: String): Map<String, Any> = summarize(typeName, filePath)
