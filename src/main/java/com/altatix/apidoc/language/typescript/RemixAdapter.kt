package com.altatix.apidoc.language.typescript

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiPage
import com.altatix.apidoc.ApiScan
import apidoc.scan.ApiScanner
import apidoc.scan.HttpPaths
import apidoc.scan.PageIndex
import apidoc.scan.SourceContext
import apidoc.scan.SyntaxNode
import apidoc.scan.TypeScriptLanguage
import apidoc.scan.defaultExport
import apidoc.scan.joinPath
import apidoc.scan.toBracePath
import apidoc.scan.toEndpoint

/**
 * Finds Remix and React Router routes: the flat-routes file convention below
 * app/routes, and the index / route / layout / prefix / flatRoutes calls of a
 * routes file. Loaders and actions become endpoints; a route module with a
 * default export becomes a page. Routes that cannot be read are reported as
 * diagnostics and left out.
 */
class RemixAdapter : ApiScanner {
    override val framework = "remix"

    override fun accepts(source: SourceContext): Boolean {
        val parts = source.source.path.split('/')
        if (parts.last().substringAfterLast('.') !in TypeScriptLanguage.extensions) return false
        return parts.windowed(2).any { it[0] == "app" && it[1] == "routes" } ||
            parts.size >= 2 && parts[parts.size - 2] == "app" && parts.last().startsWith("routes.")
    }

    override fun scan(project: PageIndex): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val pages = mutableListOf<ApiPage>()
        val diagnostics = mutableListOf<ApiDiagnostic>()

        for (root in findAppRoots(project.paths)) {
            // projectDir is the directory around app, e.g. "web/app" gives "web" and "app" gives "",
            // which joinSegment then leaves unprefixed.
            val projectDir = root.removeSuffix("app").removeSuffix("/")
            // Extensions are tried in sourceExtensions order, so routes.tsx is chosen over
            // routes.ts when both exist.
            val routeFile = sourceExtensions.map { "$root/routes.$it" }.firstOrNull(project.paths::contains)
            val flavor = when {
                routeFile == null -> "remix".takeIf {
                    // The flavor is "remix" only when there is no routes file and no
                    // react-router.config.<ext> beside the app directory.
                    sourceExtensions.none { extension -> joinSegment(projectDir, "react-router.config.$extension") in project.paths }
                } ?: "react-router"
                else -> "react-router"
            }
            // Read the routes file when it can be found; otherwise use the file
            // convention below routes/.
            val routes = routeFile
                ?.let(project::findPage)
                ?.let { readRouteExports(it, root, project.paths, diagnostics) }
                ?: collectFlatRoutes(root, "routes", project.paths)
            // Never throws for roots from findAppRoots, which only keeps directories holding a
            // root module with one of these extensions.
            val rootFile = sourceExtensions.map { "$root/root.$it" }.first(project.paths::contains)

            for (route in routes.flatMap(Route::flatten)) {
                // Layout modules become neither pages nor endpoints, but their children were
                // flattened into this list and are still visited.
                if (route.layout) continue
                // A route whose file is not in the index is skipped silently.
                val component = project.findPage(route.file) ?: continue
                val loader = findExport(component, "loader")
                val action = findExport(component, "action")
                val parentEvidence = listOf(ApiEvidence(rootFile, 1, 1)) + route.parents.map { ApiEvidence(it, 1, 1) }
                val defaultExport = defaultExport(component)
                if (defaultExport != null) {
                    // A default export makes the route module a page.
                    val componentName = (defaultExport.field("declaration") ?: defaultExport.field("value"))?.let { node ->
                        if (node.type == "identifier") component.textOf(node) else node.field("name")?.let(component::textOf)
                    }
                    pages += ApiPage(
                        path = route.url, framework = flavor,
                        source = component.evidenceOf(component.tree.root()), component = componentName,
                        layouts = parentEvidence, loader = loader?.let(component::evidenceOf),
                        action = action?.let(component::evidenceOf), notes = route.notes,
                    )
                } else {
                    // Only endpoint routes must be valid OpenAPI paths, while pages keep their URL
                    // as written.
                    if (!HttpPaths.isValidPath(route.url)) {
                        diagnostics += ApiDiagnostic(
                            "UNSUPPORTED_PATH",
                            "${route.url} cannot be written as an OpenAPI path; left out.",
                            ApiEvidence(route.file, 1, 1),
                        )
                        continue
                    }
                    // An action is listed as POST; its note says it answers the
                    // other writing methods as well.
                    loader?.let { endpoints += component.toEndpoint(it, flavor, "GET", route.url, route.notes) }
                    action?.let {
                        endpoints += component.toEndpoint(
                            it, flavor, "POST", route.url,
                            route.notes + "An action answers POST, PUT, PATCH and DELETE alike; it reads request.method to tell them apart",
                        )
                    }
                }
            }
        }
        return ApiScan(endpoints, diagnostics, pages = pages)
    }

    /** App directories are those named app that hold a root module. */
    private fun findAppRoots(paths: Set<String>): List<String> =
        paths.filter { path ->
            val file = path.substringAfterLast('/')
            file.substringBeforeLast('.') == "root" && file.substringAfterLast('.') in sourceExtensions &&
                path.substringBeforeLast('/', "").substringAfterLast('/') == "app"
        }
            .map { it.substringBeforeLast('/') }.distinct()

    /** Builds routes from the file names below appRoot/routeDir (the flat-routes convention). */
    private fun collectFlatRoutes(appRoot: String, routeDir: String, paths: Set<String>): List<Route> {
        val prefix = "$appRoot/$routeDir/"
        val modules = linkedMapOf<String, String>()
        for (path in paths.filter { it.startsWith(prefix) }.sorted()) {
            val nestedSegments = path.removePrefix(prefix).split('/')
            if (nestedSegments.last().substringAfterLast('.') !in sourceExtensions) continue
            // Files nested two or more folders deep, and folder files other than route or index,
            // are never routes.
            when (nestedSegments.size) {
                // A file directly in the folder; the first file for a name wins.
                1 -> modules.putIfAbsent(nestedSegments[0].substringBeforeLast('.'), path)
                2 -> {
                    // In a folder, route.<ext> names the route; index.<ext> does so
                    // only when nothing has claimed the folder yet.
                    val name = nestedSegments[1].substringBeforeLast('.')
                    // Paths are sorted and "x.tsx" sorts before "x/index.tsx" because '.' precedes
                    // '/'. A flat file therefore keeps its name against index.<ext>, while
                    // route.<ext> always replaces it.
                    if (name == "route" || name == "index" && nestedSegments[0] !in modules) modules[nestedSegments[0]] = path
                }
            }
        }
        val prefixes = modules.keys.associateWith { FlatRouteName.findPrefix(it, modules.keys) }
        return modules.map { (name, file) ->
            val segments = FlatRouteName.splitSegments(name)
            // The prefix chain is walked upward and reversed, so parents run from the outermost to
            // the nearest.
            val parents = generateSequence(prefixes[name]) { prefixes[it] }.toList().reversed()
            // Segments with no url add nothing. When none are left, the URL is "/".
            val url = "/" + segments.mapNotNull(FlatRouteName.Segment::url).joinToString("/")
            val notes = listOfNotNull(
                "A segment is optional: the route also answers without it".takeIf { segments.any(FlatRouteName.Segment::optional) },
            )
            // These are the names whose prefix is this route, that is, the routes nested directly
            // under it.
            val nested = prefixes.filterValues { it == name }.keys
            // A route with routes nested under it is a layout when it adds no URL
            // segment of its own, or when one of the nested routes is an index.
            val isLayout = nested.isNotEmpty() && (segments.last().url == null && !segments.last().index ||
                nested.any { FlatRouteName.splitSegments(it).last().index })
            Route(file, url, parents.map(modules::getValue), notes, emptyList(), isLayout)
        }
    }

    /** Reads the routes declared by the default export of a routes file. */
    private fun readRouteExports(
        component: apidoc.scan.SourceContext,
        appRoot: String,
        paths: Set<String>,
        diagnostics: MutableList<ApiDiagnostic>,
    ): List<Route> {
        // Returning an empty list rather than null keeps the caller from falling back to the file
        // convention, so a routes file without a readable default export yields no routes at all.
        val export = defaultExport(component) ?: return emptyList()
        val expression = export.field("value") ?: export.firstChild() ?: return emptyList()
        return readRouteExpression(component, expression.unwrapExpression(), appRoot, paths, base = "", parents = emptyList(), diagnostics)
    }

    /**
     * Reads the route calls in an expression. Calls that cannot be read are
     * reported as diagnostics and left out.
     */
    private fun readRouteExpression(
        component: apidoc.scan.SourceContext,
        node: SyntaxNode,
        appRoot: String,
        paths: Set<String>,
        base: String,
        parents: List<String>,
        diagnostics: MutableList<ApiDiagnostic>,
    ): List<Route> {
        // Identifiers, variables and any other node give no routes and no diagnostic.
        return when (node.type) {
            "spread_element" -> node.firstChild()?.unwrapExpression()
                ?.let { readRouteExpression(component, it, appRoot, paths, base, parents, diagnostics) }.orEmpty()
            "array" -> node.children.filterNot(SyntaxNode::isExtra).flatMap { item ->
                readRouteExpression(component, item.unwrapExpression(), appRoot, paths, base, parents, diagnostics)
            }
            "call_expression" -> {
                val callee = node.field("function")?.let(component::textOf)
                val arguments = node.field("arguments")?.children.orEmpty().filterNot(SyntaxNode::isExtra)
                // Arguments that are not string literals become null but keep their position, so
                // index 0 is still the first argument.
                val values = arguments.map(component::stringLiteralValue)
                // Children are read only from a trailing array literal.
                val nested = arguments.lastOrNull()?.takeIf { it.type == "array" }
                when (callee) {
                    "route" -> {
                        val path = values.getOrNull(0)
                        // Route files are resolved against the app directory, since the scan
                        // passes the app directory itself here, e.g. "web/app" and "home.tsx" give
                        // "web/app/home.tsx".
                        val file = values.getOrNull(1)?.let { "$appRoot/$it" }
                        if (path == null || file == null) {
                            diagnostics += ApiDiagnostic(
                                "UNRESOLVED_ROUTE",
                                "A route whose path or file is not written out; left out.",
                                component.evidenceOf(node),
                            )
                            emptyList()
                        } else {
                            val full = joinPath(listOf(base, path))
                            val children = nested?.let { readRouteExpression(component, it, appRoot, paths, full, parents + file, diagnostics) }.orEmpty()
                            // A route with a child of its own that answers the same URL acts as a layout.
                            val url = full.normalizeHttpPath()
                            // Only a direct child of this file at the same URL counts, which is
                            // what an index() entry produces.
                            val usesIndex = children.any { it.url == full.normalizeHttpPath() && it.parents.lastOrNull() == file }
                            listOf(Route(file, url, parents, full.optionalSegmentNotes(), children, usesIndex))
                        }
                    }
                    "index" -> listOfNotNull(
                        values.getOrNull(0)
                            ?.let { "$appRoot/$it" }
                            ?.let { Route(it, base.normalizeHttpPath(), parents, base.optionalSegmentNotes()) },
                    )
                    "layout" -> {
                        // A layout whose file is not a literal drops itself and all its children,
                        // without a diagnostic.
                        val layout = values.getOrNull(0)?.let { "$appRoot/$it" } ?: return emptyList()
                        val children = nested?.let { readRouteExpression(component, it, appRoot, paths, base, parents + layout, diagnostics) }.orEmpty()
                        listOf(Route(layout, base.normalizeHttpPath(), parents, emptyList(), children, layout = true))
                    }
                    "prefix" -> {
                        // A prefix that is not a literal adds nothing, and its routes stay under
                        // the current base.
                        val prefix = values.getOrNull(0).orEmpty()
                        nested?.let { readRouteExpression(component, it, appRoot, paths, joinPath(listOf(base, prefix)), parents, diagnostics) }.orEmpty()
                    }
                    "flatRoutes" -> {
                        // Only an object literal as the first argument is read. rootDirectory may
                        // be a string key or a bare identifier, and it defaults to "routes" below
                        // the app directory.
                        val options = arguments.firstOrNull()?.takeIf { it.type == "object" }?.children.orEmpty()
                        val dir = options.firstOrNull { option ->
                            option.type == "pair" && option.field("key")?.let { key -> component.stringLiteralValue(key) ?: component.textOf(key) } == "rootDirectory"
                        }?.field("value")?.let(component::stringLiteralValue) ?: "routes"
                        collectFlatRoutes(appRoot, dir, paths)
                    }
                    else -> {
                        // Any other call, or one whose callee has no name, is not read.
                        diagnostics += ApiDiagnostic(
                            "UNRESOLVED_ROUTE",
                            "Routes made by ${callee ?: "a call"} are not read; left out.",
                            component.evidenceOf(node),
                        )
                        emptyList()
                    }
                }
            }
            else -> emptyList()
        }
    }

    /**
     * Only top-level export statements are searched. The result is the function declaration, the
     * variable declarator, or the export specifier.
     */
    private fun findExport(component: apidoc.scan.SourceContext, name: String): SyntaxNode? =
        component.tree.root().children.filter { it.type == "export_statement" }.firstNotNullOfOrNull { export ->
            val declaration = export.field("declaration")
            when {
                declaration != null && (declaration.type == "function_declaration" || declaration.type == "generator_function_declaration") ->
                    declaration.takeIf { it.field("name")?.let(component::textOf) == name }
                declaration != null && (declaration.type == "variable_declaration" || declaration.type == "lexical_declaration") ->
                    declaration.children.firstOrNull { child ->
                        child.type == "variable_declarator" && child.field("name")?.let(component::textOf) == name
                    }
                else -> {
                    // An aliased specifier matches on its exported name, so `export { load as
                    // loader }` is found as "loader".
                    export.children.filter { it.type == "export_clause" }.flatMap { it.children }.firstOrNull { child ->
                        child.type == "export_specifier" &&
                            (child.field("alias") ?: child.field("name")) ?.let(component::textOf) == name
                    }
                }
            }
        }

    /**
     * TypeScript keeps noise around an expression — `as X`, a trailing `!`, an
     * `await` — none of which changes what the array is. The route map has to be
     * read through it, or one cast turns a known map into an unknown one.
     */
    private fun SyntaxNode.unwrapExpression(): SyntaxNode {
        if (type !in setOf("non_null_expression", "as_expression", "await_expression", "satisfies_expression", "parenthesized_expression")) {
            return this
        }
        // The wrapped expression is the first child.
        val inner = firstChild() ?: return this
        // Recursion peels stacked wrappers, e.g. `([...] as R)!` reaches the array.
        return inner.unwrapExpression()
    }

    private fun joinSegment(base: String, name: String) = if (base.isEmpty()) name else "$base/$name"

    /**
     * This is true when any segment ends in "?", e.g. "users/:id?" adds the single note.
     */
    private fun String.optionalSegmentNotes() = split('/')
        .any { it.endsWith("?") }
        .let { flag -> if (flag) listOf("A segment is optional: the route also answers without it") else emptyList() }

    // A splat becomes {splat}; an optional parameter loses its trailing ?.
    private fun String.normalizeHttpPath() = joinPath(listOf(this, "")).split('/').joinToString("/", transform = { segment ->
        when {
            segment == "*" -> "{splat}"
            // Only parameters lose the "?", so ":id?" becomes ":id" while a static "docs?" is kept
            // as is.
            segment.startsWith(":") && segment.endsWith("?") -> segment.removeSuffix("?")
            else -> segment
        }
    }).toBracePath()

    private data class Route(
        val file: String, val url: String, val parents: List<String>, val notes: List<String>,
        val children: List<Route> = emptyList(), val layout: Boolean = false,
    ) {
        // Pre-order, so a parent always comes before its children.
        fun flatten(): List<Route> = listOf(this) + children.flatMap(Route::flatten)
    }

    private companion object {
        /**
         * The order is the precedence for the routes.<ext> and root.<ext> lookups.
         */
        val sourceExtensions = setOf("tsx", "ts", "jsx", "js", "mts", "mjs")
    }
}
