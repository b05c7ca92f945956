/*
 * Turns syntax-tree call nodes into CallSite records and builds ApiEndpoint values from them.
 * toCallSite reads either a "call" node or a "call_expression" node, and the argument helpers then
 * pull values out of the site's argument list. The path helpers join route fragments, rewrite
 * ":name" segments as "{name}" and list the path parameters, which toEndpoint attaches to each
 * endpoint along with fixed review notes.
 */
package apidoc.scan

import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.discover.CallSite
import java.util.Locale

internal fun toCallSite(context: SourceContext, node: SyntaxNode): CallSite? { return when (node.type()) {
    "call" -> {
        val function = node.child("function") ?: return null
        // With an attribute child, only the attribute is the name and the object becomes the
        // receiver; otherwise the whole function text is the name.
        val callee = function.child("attribute") ?: function
        CallSite(
            node = node,
            name = context.textOf(callee),
            receiver = function.child("object")?.let(context::textOf),
            arguments = node.child("arguments")?.children()?.filterNot(SyntaxNode::isExtra).orEmpty()
        )
    }
    "call_expression" -> {
        val function = node.child("function")
        if (function != null) {
            val callee = function.child("property") ?: function.child("field") ?: function
            CallSite(
                node = node,
                name = context.textOf(callee),
                receiver = (function.child("object") ?: function.child("operand"))?.let(context::textOf),
                arguments = node.child("arguments")?.children()?.filterNot(SyntaxNode::isExtra).orEmpty()
            )
        } else {
            // Without a function child, the callee is the first non-call_suffix child; a nested
            // call_expression is resolved recursively but keeps this outer node.
            val inner = node.children().firstOrNull { it.type() != "call_suffix" } ?: return null
            if (inner.type() == "call_expression") return toCallSite(context, inner)?.copy(node = node)
            // Generic arguments are cut first, so "a.b.get<T>" gives name "get" and receiver
            // "a.b", while a bare "get" gives a null receiver.
            val text = context.textOf(inner).substringBefore('<')
            CallSite(
                node = node,
                name = text.substringAfterLast('.').trim(),
                receiver = text.substringBeforeLast('.', "").takeIf { it.isNotBlank() },
                arguments = node.children().firstOrNull { it.type() == "call_suffix" }
                    ?.children()
                    ?.firstOrNull { it.type() == "value_arguments" }
                    ?.children()
                    ?.filter { it.type() == "value_argument" }
                    .orEmpty()
            )
        }
    }
    else -> null
} }

/**
 * The last child is taken as the argument's expression, and a childless node is returned as is.
 */
internal fun unwrapValueArgument(context: SourceContext, node: SyntaxNode): SyntaxNode =
    if (node.type() == "value_argument") node.children().lastOrNull() ?: node else node

internal fun findKeywordArgument(context: SourceContext, site: CallSite, name: String): SyntaxNode? =
    site.arguments.firstOrNull { it.type() == "keyword_argument" && it.child("name")?.let(context::textOf) == name }
        ?.child("value")

internal fun joinPath(parts: List<String>): String {
    // ["/api/", "", "users/"] becomes "/api/users", then gets "/" back because the last part ends
    // with a slash; an empty list yields "/".
    val joined = parts
        .filter(String::isNotEmpty)
        .joinToString("/") { it.trim('/') }
        .let { "/${it.trim('/')}" }
    return if (joined != "/" && parts.lastOrNull()?.endsWith('/') == true) "$joined/" else joined
}

/**
 * Only whole segments match, so "/users/:id" becomes "/users/{id}" but "a:b" stays unchanged.
 */
internal fun String.toBracePath(): String =
    replace(Regex("""(^|/):([A-Za-z_]\w*)(?=/|$)""")) { "${it.groupValues[1]}{${it.groupValues[2]}}" }

internal fun String.parsePathParams(): List<ApiParameter> =
    HttpPaths.pathParamRegex.findAll(this).map {
        ApiParameter(it.groupValues[1], "path", required = true, schema = mapOf("type" to "string"))
    }.toList()

internal fun toEndpoint(
    context: SourceContext,
    node: SyntaxNode,
    framework: String,
    httpMethod: String,
    path: String,
    notes: List<String> = emptyList()
): ApiEndpoint {
    // The id uses the method as given, not uppercased, so "get" and "GET" give different ids.
    val id = "${context.source.path}:${node.position()}:$httpMethod:$path"
    val normalizedMethod = httpMethod.uppercase(Locale.ROOT)
    return ApiEndpoint(
        id = id,
        method = normalizedMethod,
        path = path,
        framework = framework,
        source = context.evidenceOf(node),
        parameters = path.parsePathParams(),
        unresolved = listOf(
            "Authentication and middleware are not resolved",
            "Response statuses and schemas need review"
        ) + notes,
        context = context.textOf(node)
    )
}
