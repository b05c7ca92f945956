/*
 * Turns member-call chains in a JavaScript/TypeScript syntax tree into CallChain values, and
 * records each file's import and export bindings. extractCallChain does the chain walking for both
 * collectors: collectCallChains starts it from outermost calls, and collectBindingChains starts it
 * from variable initializers. Import handling reads top-level import statements plus variables
 * bound directly to a require call. collectImportAliases keeps only names whose specifier passes
 * the predicate. populateModuleGraph instead resolves specifiers to module paths and also records
 * exports into the given ModuleBindings.
 */
package apidoc.scan

import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.typescript.RouterGraph

// ---------------------------------------------------------------------------
// Call-chain extraction
// ---------------------------------------------------------------------------

// Expression kinds that only wrap another expression and are looked through.
private val WRAPPER_KINDS = setOf(
    "await_expression",
    "parenthesized_expression",
    "as_expression",
    "satisfies_expression",
    "non_null_expression",
)

/**
 * Walks from the outermost call inward. For `a.b(1).c(2)` it records c, then b at the front, and
 * stops at `a`, giving sites [b, c] and chain node `a`. A call whose callee is not a member
 * access, such as `require("m")`, ends the loop and becomes the chain node itself with no sites.
 */
fun extractCallChain(source: SourceContext, node: SyntaxNode): CallChain {
    val callSites = ArrayDeque<CallSite>()
    var current = unwrapExpression(node)

    while (current.type == "call_expression") {
        val function = current.child("function") ?: break
        if (function.type != "member_expression") break
        val property = function.child("property") ?: break
        val name = source.textOf(property)
        // Extra nodes are dropped, and a call without an arguments node gets an empty list.
        val arguments = current.child("arguments")?.children?.filter { !it.isExtra }
        // Adding at the front keeps the sites in source order, even though the walk goes from the
        // last call to the first.
        callSites.addFirst(CallSite(current, name, null, arguments ?: emptyList()))
        val receiver = function.child("object") ?: break
        current = unwrapExpression(receiver)
    }

    return CallChain(current, callSites)
}

/**
 * Starting only at standalone calls stops the inner calls of a chain from producing their own
 * shorter chains. Plain function calls give no sites and are dropped.
 */
fun collectCallChains(source: SourceContext): List<CallChain> =
    source.tree.rootNode.descendants()
        .filter(::isStandaloneCall)
        .map { extractCallChain(source, it) }
        .filter { it.callSites.isNotEmpty() }
        .toList()

/**
 * Only plain identifier names are taken, so destructuring declarators are skipped. The initializer
 * is chained even when it is not a call, and then the result has no sites.
 */
fun collectBindingChains(source: SourceContext): List<Pair<String, CallChain>> =
    source.tree.rootNode.descendants()
        .filter { it.type == "variable_declarator" }
        .mapNotNull { decl ->
            val nameNode = decl.child("name") ?: return@mapNotNull null
            if (nameNode.type != "identifier") return@mapNotNull null
            val name = source.textOf(nameNode)
            val value = decl.child("value") ?: return@mapNotNull null
            name to extractCallChain(source, value)
        }
        .toList()

// ---------------------------------------------------------------------------
// Per-file import alias maps
// ---------------------------------------------------------------------------

fun collectImportAliases(
    source: SourceContext,
    sourcePredicate: (String) -> Boolean,
): Map<String, String> = buildMap<String, String> {
    // Only direct children of the root are read, so imports nested in other statements are
    // ignored.
    for (importNode in source.tree.rootNode.children.filter { it.type == "import_statement" }) {
        val sourcePath = importNode.child("source")
            ?.let { source.stringLiteralValue(it) }
            ?: continue
        if (!sourcePredicate(sourcePath)) continue

        val clause = importNode.childOfType("import_clause") ?: continue

        // A default import maps its local name to "default". A named import maps its local name to
        // the imported name, so `import { a as b }` gives b to a.
        clause.childOfType("identifier")?.let { local ->
            put(source.textOf(local), "default")
        }

        clause.childOfType("named_imports")?.children
            ?.filter { it.type == "import_specifier" }
            ?.forEach { specifier ->
                val original = specifier.child("name")?.let { source.textOf(it) } ?: return@forEach
                val local = (specifier.child("alias") ?: specifier.child("name"))
                    ?.let { source.textOf(it) }
                    ?: original
                put(local, original)
            }
    }
    // `const x = require("...")` bindings count as default imports.
    for ((localName, chain) in collectBindingChains(source)) {
        // Only `x = require("m")`, possibly behind wrappers like await, qualifies. In
        // `require("m").y` the chain node is a member access, and `require("m").f()` has call
        // sites, so both are skipped.
        val call = chain.node
        if (call.type != "call_expression" ||
            call.child("function")?.let { source.textOf(it) } != "require") continue
        val required = call.child("arguments")?.firstChild
            ?.let { source.stringLiteralValue(it) } ?: continue
        if (chain.callSites.isEmpty() && sourcePredicate(required)) {
            put(localName, "default")
        }
    }
}

/**
 * Builds the whole alias map only to test whether it is empty.
 */
fun hasImportAliases(
    source: SourceContext,
    sourcePredicate: (String) -> Boolean,
): Boolean = collectImportAliases(source, sourcePredicate).isNotEmpty()

// ---------------------------------------------------------------------------
// Module graph population (per-file)
// ---------------------------------------------------------------------------

fun populateModuleGraph(source: SourceContext, graph: RouterGraph.ModuleBindings) {
    val filePath = source.source.path

    for (importNode in source.tree.rootNode.children.filter { it.type == "import_statement" }) {
        val specifier = importNode.child("source")
            ?.let { source.stringLiteralValue(it) }
            ?: continue
        // Specifiers that resolve to no path are skipped completely, including their bindings.
        val modulePaths = ScriptImportResolver.resolveImport(filePath, specifier, "")
        if (modulePaths.isEmpty()) continue

        val clause = importNode.childOfType("import_clause") ?: continue

        clause.childOfType("identifier")?.let { local ->
            graph.addImport(source.textOf(local), "default", modulePaths)
        }

        clause.childOfType("named_imports")?.children
            ?.filter { it.type == "import_specifier" }
            ?.forEach { specifier ->
                val original = specifier.child("name")?.let { source.textOf(it) } ?: return@forEach
                val local = (specifier.child("alias") ?: specifier.child("name"))
                    ?.let { source.textOf(it) }
                    ?: original
                graph.addImport(local, original, modulePaths)
            }
    }
    // `const x = require("...")` bindings count as default imports.
    for ((localName, chain) in collectBindingChains(source)) {
        val call = chain.node
        // Same require rule as in collectImportAliases, but the call-site check comes before the
        // argument is read and resolved.
        if (call.type != "call_expression" ||
            call.child("function")?.let { source.textOf(it) } != "require" ||
            chain.callSites.isNotEmpty()
        ) continue
        val required = call.child("arguments")?.firstChild
            ?.let { source.stringLiteralValue(it) } ?: continue
        val modulePaths = ScriptImportResolver.resolveImport(filePath, required, "")
        if (modulePaths.isNotEmpty()) {
            graph.addImport(localName, "default", modulePaths)
        }
    }

    for (exportNode in source.tree.rootNode.children.filter { it.type == "export_statement" }) {
        val declaration = exportNode.child("declaration")
        val value = exportNode.child("value")

        // `export default foo` records default for foo. Other default forms, such as a function or
        // an object literal, fall through and add nothing unless there is an export clause.
        if (value?.type == "identifier") {
            graph.addExport("default", source.textOf(value))
            continue
        }

        // `export const a = 1, b = 2` records a and b under their own names.
        if (declaration?.type == "lexical_declaration" ||
            declaration?.type == "variable_declaration"
        ) {
            declaration.children
                .filter { it.type == "variable_declarator" }
                .mapNotNull { it.child("name")?.let { n -> source.textOf(n) } }
                .forEach { graph.addExport(it, it) }
            continue
        }

        for (clause in exportNode.children.filter { it.type == "export_clause" }) {
            clause.children
                .filter { it.type == "export_specifier" }
                .forEach { specifier ->
                    val original = specifier.child("name")?.let { source.textOf(it) } ?: return@forEach
                    // `export { a as b }` records b as the exported name of a.
                    val exported = specifier.child("alias")?.let { source.textOf(it) } ?: original
                    graph.addExport(exported, original)
                }
        }
    }

    // Unlike the import and export statements, this searches the whole tree. Only an identifier on
    // the right side is recorded, so `module.exports = { ... }` adds nothing.
    source.tree.rootNode.descendants()
        .filter { isModuleExportsAssignment(source, it) }
        .mapNotNull { getExportedIdentifier(source, it) }
        .forEach { graph.addExport("default", it) }
}

// ---------------------------------------------------------------------------
// Internal helpers
// ---------------------------------------------------------------------------

private fun unwrapExpression(node: SyntaxNode): SyntaxNode {
    var current = node
    while (current.type in WRAPPER_KINDS) {
        current = current.firstChild ?: return current
    }
    return current
}

// A call that is neither the receiver of a further member call nor (through wrappers) a variable's initializer.
private fun isStandaloneCall(node: SyntaxNode): Boolean {
    if (node.type != "call_expression") return false
    // In `a.b().c()` the call `a.b()` is the receiver of `.c`, so only the outer call is taken as
    // the start of the chain.
    if (node.parent?.type == "member_expression" && node.parent?.child("object") == node) return false
    var top = node
    // Climbing through wrappers means `const x = await a.b()` is also excluded, so the call is not
    // reported a second time next to its binding chain.
    while (top.parent?.isWrapperExpression() == true) top = top.parent
    return top.parent?.type != "variable_declarator"
}

private fun SyntaxNode.isWrapperExpression(): Boolean = type in WRAPPER_KINDS

private fun isModuleExportsAssignment(source: SourceContext, node: SyntaxNode): Boolean {
    if (node.type != "assignment_expression") return false
    // The left side is matched by exact source text, so `module["exports"]` or added spaces or
    // comments do not match.
    val left = node.child("left")?.let { source.textOf(it) } ?: return false
    return left == "module.exports"
}

private fun getExportedIdentifier(source: SourceContext, node: SyntaxNode): String? {
    val right = node.child("right") ?: return null
    if (right.type != "identifier") return null
    return source.textOf(right)
}
