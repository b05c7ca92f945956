package apidoc.scan

import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiSource
import com.altatix.apidoc.discover.CallSite

class SourceContext(val source: ApiSource, val tree: SyntaxTree) {
    fun textOf(node: SyntaxNode): String = tree.textOf(node)

    fun evidenceOf(node: SyntaxNode): ApiEvidence = ApiEvidence(source.path, node.startLine, node.endLine)

    /** The call at [node], as EndpointExtract's toCallSite reads it. */
    fun toCallSite(node: SyntaxNode): CallSite? = apidoc.scan.toCallSite(this, node)
    fun findKeywordArgument(site: CallSite, name: String): SyntaxNode? = apidoc.scan.findKeywordArgument(this, site, name)

    /** The endpoint of [node], as EndpointExtract's toEndpoint builds it. */
    internal fun toEndpoint(node: SyntaxNode, framework: String, method: String, path: String, notes: List<String> = emptyList()) =
        apidoc.scan.toEndpoint(this, node, framework, method, path, notes)

    /** The constant value of a literal node whose value is known without evaluation. */
    fun stringLiteralValue(node: SyntaxNode?): String? {
        node ?: return null
        if (node.type !in LITERAL_NODES) return null
        // Strings containing interpolation are never treated as constants.
        if (node.descendants().any { it.type in INTERPOLATION_NODES }) return null
        val text = textOf(node)
        // Needs a matching opening and closing quote, so a lone quote or a mismatched pair gives
        // null.
        if (text.length < 2 || text.first() !in "\"'`" || text.last() != text.first()) return null
        // Triple-quoted text is rejected rather than having only one quote stripped from each end.
        if (text.length >= 6 && (text.startsWith("\"\"\"") || text.startsWith("'''"))) return null
        val inner = text.substring(1, text.length - 1)
        // The inner text is returned as written, so anything needing escape or template processing
        // is not constant; "ab" gives ab.
        if ('\\' in inner || '$' in inner || '\n' in inner) return null
        return inner
    }

    private companion object {
        // Literal node types across the grammars.
        val LITERAL_NODES: Set<String> = setOf(
            "string",
            "string_literal",
            "line_string_literal",
            "interpreted_string_literal",
            "raw_string_literal",
            "template_string"
        )
        val INTERPOLATION_NODES: Set<String> = setOf(
            "interpolation",
            "string_interpolation",
            "interpolated_expression"
        )
    }
}
