/*
 * Turns annotation syntax nodes into `AnnotationSite` values and reads their arguments.
 * `toAnnotationSites` gathers candidates from modifiers and decorator children and passes each
 * through `toAnnotationSite`. `findArgument` resolves a named or positional argument, which
 * `extractPaths` uses to read literal paths.
 */
package apidoc.scan

import com.altatix.apidoc.discover.AnnotationSite

internal object AnnotationSites {
    /** Converts a Java annotation node or Kotlin decorator to the platform-neutral annotation model. */
    fun toAnnotationSite(source: SourceContext, node: SyntaxNode): AnnotationSite? {
        // Java annotation nodes fall through to the shared name and argument extraction below,
        // while a decorator reuses the call-site parse of its first child.
        when (node.type) {
            "annotation", "marker_annotation" -> Unit
            "decorator" -> {
                val site = node.children.firstOrNull()?.let { toCallSite(source, it) } ?: return null
                return AnnotationSite(site.name, node, site.arguments)
            }
            else -> return null
        }
        val constructor = node.childOfType("constructor_invocation")
        // The name comes from the name field, then a constructor invocation's user_type, then a
        // direct user_type, and the qualifier is dropped, so "a.b.GetMapping" gives "GetMapping".
        val name = (node.childField("name") ?: constructor?.childOfType("user_type") ?: node.childOfType("user_type"))
            ?.let { source.textOf(it).substringAfterLast('.') } ?: return null
        val arguments = (node.childField("arguments") ?: constructor?.childOfType("value_arguments"))
            ?.children.orEmpty()
        return AnnotationSite(name, node, arguments)
    }

    /** Returns annotations on a declaration, whether in its modifiers or as decorator children. */
    fun toAnnotationSites(source: SourceContext, node: SyntaxNode): List<AnnotationSite> =
        (node.childOfType("modifiers", "parameter_modifiers")?.children.orEmpty() +
            node.children.filter { it.type == "decorator" })
            .mapNotNull { toAnnotationSite(source, it) }

    fun findArgument(source: SourceContext, site: AnnotationSite, name: String = "value"): SyntaxNode? {
        // An argument matches by its key field or, for a value_argument with more than one child,
        // by its first child's text, and the result is its value field or its last child.
        site.values.firstOrNull { value ->
            (value.childField("key") ?: value.children.firstOrNull().takeIf { value.type == "value_argument" && value.children.size > 1 })
                ?.let { source.textOf(it) } == name
        }?.let { return it.childField("value") ?: it.children.lastOrNull() }
        // Only "value" falls back to the first unnamed argument, as in @Get("/x").
        if (name != "value") return null
        val positional = site.values.firstOrNull {
            it.type != "element_value_pair" && !(it.type == "value_argument" && it.children.size > 1)
        } ?: return null
        return unwrapValueArgument(source, positional)
    }

    /** Extracts one path or an all-literal path array; returns null when any path is not a literal. */
    fun extractPaths(source: SourceContext, site: AnnotationSite?): List<String>? {
        // A missing annotation, or one with no arguments, gives [""], while an argument that
        // exists but is not readable as a path gives null.
        if (site == null) return listOf("")
        val value = findArgument(source, site, "path") ?: findArgument(source, site) ?: return if (site.values.isEmpty()) listOf("") else null
        source.stringLiteralValue(value)?.let { return listOf(it) }
        if (value.type !in setOf("collection_literal", "element_value_array_initializer", "array")) return null
        val paths = value.children.map { source.stringLiteralValue(it) }
        // An empty array or any non-literal element gives null, never a partial list.
        return paths.takeIf { it.isNotEmpty() && it.all { path -> path != null } }?.filterNotNull()
    }

    /** Common HTTP status enum member names and their numeric codes (enum annotation values are not constants). */
    val statusCodes: Map<String, String> = mapOf(
        "OK" to "200",
        "CREATED" to "201",
        "ACCEPTED" to "202",
        "NO_CONTENT" to "204",
        "BAD_REQUEST" to "400",
        "UNAUTHORIZED" to "401",
        "FORBIDDEN" to "403",
        "NOT_FOUND" to "404",
        "CONFLICT" to "409",
        "INTERNAL_SERVER_ERROR" to "500",
    )
}
