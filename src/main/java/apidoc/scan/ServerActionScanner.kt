/*
 * Finds server actions in parsed script modules and records where each one is used, producing one
 * ApiAction per action. An action is either an exported function of a module whose top-level
 * prologue holds "use server", or any named function whose own body starts with that directive.
 * collectActions is the only entry point: it filters modules with isServerModule, builds actions
 * with findActions, scans page files in parallel for imports that resolve to an action's module,
 * then adds references inside the action's own file. All uses gather in one map keyed by
 * ExportedAction, and that map is filled only after the parallel results are joined.
 */
package apidoc.scan

import com.altatix.apidoc.ApiAction
import com.altatix.apidoc.ApiActionUse

object ServerActionScanner {

    /**
     * Not a data class, so instances compare by identity and two actions with the same name stay
     * separate map keys; exported is false for inline server functions, which are never matched
     * against page imports.
     */
    class ExportedAction(
        val file: SourceContext,
        val name: String,
        val node: SyntaxNode,
        val exported: Boolean = true,
    )

    /**
     * True when the module-level prologue has the directive, or when any function anywhere in the
     * tree has it at the start of its body.
     */
    fun isServerModule(module: SourceContext): Boolean {
        if (hasUseServerDirective(module, module.tree.root)) {
            return true
        }
        return module.tree.root.descendants.any { isServerFunction(module, it) }
    }

    fun collectActions(
        pages: PageIndex,
        modules: List<SourceContext>,
        framework: String,
        resolve: (String) -> String?,
    ): List<ApiAction> {
        // Modules without any server function are dropped first, so an empty result here skips the
        // page scan.
        val exports = modules.filter(::isServerModule).flatMap(::findActions)
        if (exports.isEmpty()) {
            return emptyList()
        }

        // Each action gets its own list up front, so the getValue calls below cannot fail for any
        // action in exports.
        val usesByAction = exports.associateWith { mutableListOf<ApiActionUse>() }
        val exported = exports.filter { it.exported }
        // Paths that resolve returns null for are dropped; an empty root string matches every page
        // path in the filter below.
        val actionRoots = exported
            .mapNotNull { action -> resolve(action.file.source.path) }
            .toSet()

        // For root "app", "app/page.tsx" passes (extension tsx, prefix "app/"), while
        // "apps/page.tsx" and "app/styles.css" do not.
        pages.paths
            .filter { path ->
                path.substringAfterLast('.') in sourceExtensions &&
                    actionRoots.any { root ->
                        root.isEmpty() || path.startsWith("$root/")
                    }
            }
            .parallelStream()
            .map { path ->
                val pageModule = pages.lookupPage(path) ?: return@map emptyList<Pair<ExportedAction, ApiActionUse>>()
                val pageRoot = resolve(path) ?: return@map emptyList()
                findImportUses(pageModule, pageRoot, exported)
            }
            .toList()
            .flatten()
            .forEach { (action, use) -> usesByAction.getValue(action).add(use) }

        // Adds references inside the action's own file; passing the declaration as scope skips
        // identifiers that sit directly under it.
        exports.forEach { action ->
            usesByAction.getValue(action).addAll(findUses(action.file, action.name, null, action.node))
        }

        // The id joins module path and exported name, e.g. "src/actions.ts#save"; uses are
        // de-duplicated, then ordered by file and start line.
        return exports.map { action ->
            val path = action.file.source.path
            ApiAction(
                "$path#${action.name}",
                action.name,
                framework,
                action.file.evidenceOf(action.node),
                usesByAction.getValue(action)
                    .distinct()
                    .sortedWith(compareBy<ApiActionUse>({ it.source.file }, { it.source.startLine })),
            )
        }
    }

    /**
     * When a module-level export and an inline server function share a name, only the export is
     * kept, with exported true.
     */
    private fun findActions(module: SourceContext): List<ExportedAction> {
        val own = if (hasUseServerDirective(module, module.tree.root)) {
            collectExports(module).map { (name, node) -> ExportedAction(module, name, node) }
        } else {
            emptyList()
        }
        val derived = module.tree.root.descendants
            .filter { isServerFunction(module, it) }
            .mapNotNull { function -> toExportedAction(module, function) }
            .toList()
        return own + derived.filter { action -> own.none { it.name == action.name } }
    }

    /**
     * declared maps every named function declaration or function-valued declarator in the tree,
     * and a later duplicate name replaces an earlier one. Only top-level export statements are
     * read: direct function exports, exported variables holding functions, and export clauses.
     */
    private fun collectExports(module: SourceContext): List<Pair<String, SyntaxNode>> {
        val declared = module.tree.root.descendants
            .mapNotNull { node -> declarationEntry(module, node) }
            .toMap()

        return module.tree.root.children
            .filter { child -> child.type == "export_statement" }
            .flatMap { statement ->
                val declaration = statement.child("declaration")
                when (declaration?.type) {
                    "function_declaration" -> listOfNotNull(
                        declaration.child("name")?.let(module::textOf)?.let { it to declaration },
                    )
                    "variable_declaration", "lexical_declaration" -> declaration.children
                        .filter { child ->
                            child.type == "variable_declarator" && child.child("value")?.type in functionNodeTypes
                        }
                        .mapNotNull { child ->
                            child.child("name")?.let(module::textOf)?.let { it to child }
                        }
                    else -> statement.children
                        .filter { it.type == "export_clause" }
                        .flatMap { clause -> clause.children.filter { it.type == "export_specifier" } }
                        .mapNotNull { specifier ->
                            val local = specifier.child("name")?.let(module::textOf) ?: return@mapNotNull null
                            // For "export { a as b }" the action is named b but points at the
                            // declaration of a; clause names that do not map to a declared
                            // function are dropped.
                            val exportedName = specifier.child("alias")?.let(module::textOf) ?: local
                            declared[local]?.let { exportedName to it }
                        }
                }
            }
    }

    /**
     * Matches each top-level import of a page against action modules, turning named and namespace
     * imports into uses of those actions.
     */
    private fun findImportUses(
        module: SourceContext,
        rootDir: String,
        actions: List<ExportedAction>,
    ): List<Pair<ExportedAction, ApiActionUse>> = module.tree.root.children
        .filter { it.type == "import_statement" }
        .flatMap { statement ->
            val specifier = statement.child("source")?.let(module::stringLiteralValue) ?: return@flatMap emptyList()
            // Candidates are the possible module paths for the specifier, resolved from the page
            // path and its root directory.
            val candidates = ScriptImportResolver.resolveImport(module.source.path, specifier, rootDir)
            val imported = actions.filter { action ->
                candidates.any { resolved ->
                    ScriptImportResolver.matchesModule(resolved, action.file.source.path)
                }
            }
            if (imported.isEmpty()) {
                return@flatMap emptyList()
            }
            // An import with no clause, such as a side-effect import, gives no uses even when it
            // resolves to an action module.
            val importClause = statement.childOfType("import_clause") ?: return@flatMap emptyList()

            val named = importClause.childOfType("named_imports")
                ?.children
                .orEmpty()
                .filter { it.type == "import_specifier" }
                .flatMap { specifier ->
                    val original = specifier.child("name")?.let(module::textOf)
                    // With "import { save as persist }" the page is searched for persist, and
                    // every hit is credited to the action save.
                    val local = specifier.child("alias")?.let(module::textOf) ?: original
                    imported
                        .filter { it.name == original }
                        .flatMap { action -> findUses(module, local ?: return@flatMap emptyList(), null, null).map { action to it } }
                }

            // With "import * as acts", the page is searched for member expressions such as
            // acts.save, one search per imported action.
            val namespace = importClause.childOfType("namespace_import")
                ?.childOfType("identifier")
                ?.let(module::textOf)
                ?.let { alias ->
                    imported
                        .flatMap { action -> findUses(module, action.name, alias, null).map { action to it } }
                }.orEmpty()

            named + namespace
        }

    /**
     * Searches the whole module tree, not a sub-scope; scope only excludes identifiers whose
     * parent is that node.
     */
    private fun findUses(
        module: SourceContext,
        name: String,
        namespace: String?,
        scope: SyntaxNode?,
    ): List<ApiActionUse> = module.tree.root.descendants
        .filter { node -> matchesReference(namespace, module, name, scope, node) }
        .map { node -> ApiActionUse(module.evidenceOf(node), usageKind(module, node)) }
        .toList()

    /**
     * "<form action={save}>" gives FORM, "onClick={save}" gives REFERENCE, "save()" gives CALL,
     * and "React.useActionState(save, init)" gives FORM because only the text after the last dot
     * of the callee is compared.
     */
    private fun usageKind(module: SourceContext, node: SyntaxNode): String {
        val parent = node.parent
        val attribute = parent
            ?.takeIf { it.type == "jsx_expression" }
            ?.parent
            ?.takeIf { it.type == "jsx_attribute" }
        if (attribute != null) {
            val name = attribute.firstChild?.let(module::textOf)
            return if (name == "action" || name == "formAction") ApiActionUse.FORM else ApiActionUse.REFERENCE
        }

        if (parent?.type == "call_expression" && parent.child("function") == node) {
            return ApiActionUse.CALL
        }

        val call = parent?.takeIf { it.type == "arguments" }?.parent?.takeIf { it.type == "call_expression" }
        val callee = call?.child("function")?.let(module::textOf)?.substringAfterLast('.')
        return if (callee == "useActionState" || callee == "useFormState") ApiActionUse.FORM else ApiActionUse.REFERENCE
    }

    private fun matchesReference(
        namespace: String?,
        module: SourceContext,
        name: String,
        scope: SyntaxNode?,
        node: SyntaxNode,
    ): Boolean {
        // Bare-name mode rejects import and export specifiers and any identifier that is its
        // parent's name field, so declarations themselves are not counted as uses.
        if (namespace == null) {
            return node.type == "identifier" &&
                module.textOf(node) == name &&
                node.parent?.type !in excludedReferenceParents &&
                node.parent != scope &&
                node.parent?.child("name") != node
        }
        return node.type == "member_expression" &&
            node.child("object")?.let(module::textOf) == namespace &&
            node.child("property")?.let(module::textOf) == name
    }

    /**
     * Anonymous functions not assigned to a declarator have no name and return null, so they are
     * never reported.
     */
    private fun toExportedAction(module: SourceContext, node: SyntaxNode): ExportedAction? {
        val name = node.child("name")?.let(module::textOf)
            ?: node.parent
                ?.takeIf { it.type == "variable_declarator" }
                ?.child("name")
                ?.let(module::textOf)
            ?: return null
        // For "const save = async () => {}" the declarator becomes the node, so evidence covers
        // the name as well as the function.
        val scope = node.parent?.takeIf { it.type == "variable_declarator" } ?: node
        return ExportedAction(module, name, scope,false)
    }

    private fun isServerFunction(module: SourceContext, node: SyntaxNode): Boolean =
        node.type in functionNodeTypes && node.child("body")?.let { body -> hasUseServerDirective(module, body) } == true

    // Only the leading string statements (the directive prologue) are checked.
    private fun hasUseServerDirective(module: SourceContext, node: SyntaxNode): Boolean = node.children
        .filterNot(SyntaxNode::isExtra)
        .takeWhile { it.type == "expression_statement" && it.firstChild?.type == "string" }
        .any { statement -> module.stringLiteralValue(statement.firstChild) == "use server" }

    /**
     * Feeds the lookup table used to resolve names listed in export clauses.
     */
    private fun declarationEntry(module: SourceContext, node: SyntaxNode): Pair<String, SyntaxNode>? = when {
        node.type == "function_declaration" -> node.child("name")?.let(module::textOf)?.let { it to node }
        node.type == "variable_declarator" && node.child("value")?.type in functionNodeTypes ->
            node.child("name")?.let(module::textOf)?.let { it to node }
        else -> null
    }

    /**
     * Compared with the text after the last dot of a page path, so a path with no dot passes only
     * if it equals one of these.
     */
    private val sourceExtensions = setOf("ts", "tsx", "mts", "cts", "js", "jsx", "mjs", "cjs")
    private val functionNodeTypes = setOf(
        "function_declaration",
        "generator_function_declaration",
        "function_expression",
        "arrow_function",
        "function",
        "method_definition",
    )
    /**
     * Identifiers under these parents are import or export bindings, not uses.
     */
    private val excludedReferenceParents = setOf("import_specifier", "export_specifier", "namespace_import", "import_clause")
}
