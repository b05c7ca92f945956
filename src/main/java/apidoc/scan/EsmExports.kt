/*
 * Helpers for JavaScript and TypeScript module files, all reading a PageIndex or a parsed
 * SourceContext. They find the directories holding files with a given base name, for example
 * "web/next.config.js" for "next.config", which gives "web". They pick the deepest directory
 * prefix of a page path, so prefixes "" and "web" give "web" for "web/app/page.tsx". They also
 * list top-level exports named as upper-case HTTP methods and find the first `export default`
 * statement. The empty prefix matches every path and has length 0, so any deeper matching prefix
 * is preferred over it.
 */
package apidoc.scan

/** Directories of every indexed path whose file name, without extension, equals [packageName]. */
internal fun dirsOfPackage(pageIndex: PageIndex, packageName: String): List<String> = pageIndex.paths
    .filter { path -> path.substringAfterLast('/').substringBeforeLast('.') == packageName }
    .map { path -> path.substringBeforeLast('/', "") }

/** Longest-prefix match of a page path against a list of directory prefixes. */
internal fun longestPrefix(path: String, prefixes: List<String>): String? = prefixes
    .filter { prefix -> prefix.isEmpty() || path.startsWith("$prefix/") }
    .maxByOrNull { it.length }

/**
 * Exported declarations whose names are upper-case HTTP method names, as `(name, node)` pairs.
 */
internal fun exportedDeclarations(context: SourceContext): List<Pair<String, SyntaxNode>> {
    // Only top-level export statements are examined; nested ones are ignored.
    return context.tree.root.children.filter { it.type == "export_statement" }.flatMap { exportNode ->
        val declaration = exportNode.childByField("declaration")
        // Without a `declaration` field the statement is a clause such as `export { handler as
        // POST }`, and the alias is preferred so the exported name is matched.
        val named: List<Pair<String, SyntaxNode>> = when (declaration?.type) {
            "function_declaration", "generator_function_declaration" -> listOfNotNull(
                declaration.childByField("name")?.let { context.textOf(it) to declaration },
            )
            "variable_declaration", "lexical_declaration" -> declaration.children
                .filter { it.type == "variable_declarator" }
                .mapNotNull { declarator ->
                    declarator.childByField("name")?.let { context.textOf(it) to declarator }
                }
            else -> exportNode.children.filter { it.type == "export_clause" }.flatMap { clause ->
                clause.children.filter { it.type == "export_specifier" }.mapNotNull { spec ->
                    val nameNode = spec.childByField("alias") ?: spec.childByField("name")
                    // The node paired with the name is the export specifier itself, not the
                    // declaration it refers to. A specifier that has neither an alias nor a name
                    // is dropped.
                    nameNode?.let { context.textOf(it) to spec }
                }
            }
        }
        // Only all-upper-case names count, so `GET` is kept but `get` and `Get` are dropped even
        // though their lower-case form is an HTTP method.
        named.filter { (name, _) -> name.lowercase() in HttpPaths.httpMethods && name == name.uppercase() }
    }
}

/** The `export default ...` statement node, if any. */
internal fun defaultExport(context: SourceContext): SyntaxNode? = context.tree.root.children.firstOrNull { node ->
    if (node.type != "export_statement") return@firstOrNull false
    // `export default` — the modifiers live in the text before the exported value/declaration.
    val headerEnd = node.children.firstOrNull()?.startOffset ?: node.endOffset
    // The header is the text from the start of the statement up to its first child, or the whole
    // statement when it has no children.
    val header = String(context.tree.bytes, node.startOffset, headerEnd - node.startOffset, Charsets.UTF_8)
        .removePrefix("export").trimStart()
    // Only top-level statements are checked, and the first match is returned. A header that trims
    // to `default` is accepted, and one that trims to nothing is rejected.
    header.startsWith("default")
}
