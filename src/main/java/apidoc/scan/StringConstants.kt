/*
 * Works out string values of expressions that can be proven constant, and builds a name-to-value
 * table from `val` properties in the tree. collectConstants visits properties in tree order and
 * evaluates each initializer against the table built so far, so a constant can only use earlier
 * ones. evaluateExpression accepts plain literals, `+` concatenation, templates with
 * interpolation, identifiers and parentheses, and returns null for anything else. Any unresolved
 * part makes the whole expression null.
 */
package apidoc.scan

internal object StringConstants {
    /**
     * key = identifier, value = resolved String initializer.
     *
     * Only `val` properties without a function body are collected; names declared more than
     * once are excluded.
     */
    fun collectConstants(source: SourceContext): Map<String, String> {
        val constants = mutableMapOf<String, String>()
        val duplicates = mutableSetOf<String>()

        source.tree.root()
            .descendants()
            .filter { isBodilessProperty(it) && isValBinding(source, it) }
            .forEach { property ->
                val name = property
                    .findChild("variable_declaration")
                    ?.findChild("simple_identifier")
                    ?.let(source::textOf)
                    ?: return@forEach
                // The initializer is taken to be the last named child of the declaration.
                val value = property.childNodes.lastOrNull { it.isNamed } ?: return@forEach
                // For example, `val A = "/api"` followed by `val B = A + "/ws"` gives B =
                // "/api/ws". In the reverse order, B stays unresolved and is skipped.
                val resolved = evaluateExpression(source, value, constants) ?: return@forEach
                // The first value stays in the map for the rest of the scan, so later properties
                // can still use it before the name is dropped.
                if (constants.containsKey(name)) {
                    duplicates.add(name)
                } else {
                    constants[name] = resolved
                }
            }

        return constants - duplicates
    }

    /** Evaluates the string value of [node], or `null` if it is not provably constant. */
    fun evaluateExpression(
        source: SourceContext,
        node: SyntaxNode,
        constants: Map<String, String>
    ): String? {
        // A plain literal is resolved first, before any grammar-specific branch.
        source.stringLiteralValue(node)?.let { return it }

        return when (node.type) {
            "additive_expression" -> evaluateAdditive(source, node, constants)
            "string_literal" -> evaluateStringLiteral(source, node, constants)
            "simple_identifier" -> constants[source.textOf(node)]
            "parenthesized_expression" -> node.childNodes
                .firstOrNull { it.isNamed }
                ?.let { evaluateExpression(source, it, constants) }

            else -> null
        }
    }

    private fun evaluateAdditive(
        source: SourceContext,
        node: SyntaxNode,
        constants: Map<String, String>
    ): String? {
        // Any operator other than "+" rejects the whole expression, so "-" or "*" yields null.
        if (node.childNodes.any { !it.isNamed && source.textOf(it) != "+" }) return null
        val operands = node.childNodes.filter { it.isNamed }
        // For example, "/a" + "b" gives "/ab". If one operand returns null, the whole sum is null.
        return operands.map { operand ->
            evaluateExpression(source, operand, constants) ?: return null
        }.joinToString(separator = "")
    }

    /**
     * For example, "$BASE/ws" with BASE = "/api" gives "/api/ws". Interpolation delimiters add
     * nothing, and content containing a backslash rejects the literal.
     */
    private fun evaluateStringLiteral(
        source: SourceContext,
        node: SyntaxNode,
        constants: Map<String, String>
    ): String? = node.childNodes.filter { it.isNamed }.map { part ->
        when (part.type) {
            "string_content" -> source.textOf(part).takeUnless { '\\' in it }

            "interpolation_expression_start", "interpolation_identifier_start", "interpolation_expression_end" -> ""

            "interpolated_identifier" -> constants[source.textOf(part)]

            "interpolated_expression" -> part.childNodes
                .singleOrNull { it.isNamed }
                ?.let { evaluateExpression(source, it, constants) }

            else -> null
        } ?: return null
    }.joinToString(separator = "")

    /**
     * A property that has a function_body child is never collected.
     */
    private fun isBodilessProperty(node: SyntaxNode): Boolean =
        node.type == "property_declaration" && node.children().none { it.type == "function_body" }

    /**
     * Only a `val` keyword qualifies, so `var` properties are excluded.
     */
    private fun isValBinding(source: SourceContext, property: SyntaxNode): Boolean =
        property.findChild("binding_pattern_kind")?.let(source::textOf) == "val"
}
