/*
 * Finds the HTTP endpoints declared in Django and Django REST framework URL configurations by
 * reading Python syntax trees. scan builds a lazily created index of every Python module, its
 * named functions and classes, and the modules reached through include() or router .urls. Each
 * accepted module that is not itself included is walked from its urlpatterns. walkUrlConf recurses
 * into included modules, carrying a path prefix and namespace keys, resolves each view to a
 * definition, and derives HTTP methods from decorators, class methods or viewset actions before
 * addEndpoint builds records. Router mounts expand through includeRouter, and anything
 * unresolvable becomes a diagnostic instead of an endpoint.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiMount
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.language.python.DrfRouters

class DjangoEndpointScanner : ApiScanner {
    /**
     * Label passed to toEndpoint for every endpoint built here.
     */
    override val framework: String = "django"

    /**
     * Accepted when the module imports from django.urls at top level, or when rest_framework is
     * imported and the module assigns urlpatterns.
     */
    override fun accepts(source: SourceContext): Boolean =
        source.source.path.endsWith(".py") && (
            source.tree.root().namedChildren().any { n ->
                n.type() == "import_from_statement" &&
                    n.childByFieldName("module_name")?.let { source.textOf(it) } == "django.urls"
            } || (AppDetector.importsFramework(source, setOf("rest_framework")) && UrlPatternCollector.findUrlPatterns(source).isNotEmpty())
            )

    /**
     * The index is created on the first scanModule call and shared by all later modules in the
     * same scan, so indexing every Python page happens at most once per scan.
     */
    override fun scan(pages: PageIndex): ApiScan {
        val index = lazy { UrlConfIndex(pages) }
        return pages.scanPages(::accepts) { scanModule(it, pages, index.value) }
    }

    /**
     * Project-wide lookup tables computed once from every .py page, at any nesting depth inside
     * each module.
     */
    private inner class UrlConfIndex(pages: PageIndex) {
        val modules: List<SourceContext> = pages.findPages { it.endsWith(".py") }
        /**
         * Maps a bare function or class name to every definition with that name, so duplicate
         * names stay as separate entries and later lookups must narrow them to one.
         */
        val viewsByName: Map<String, List<Pair<SourceContext, SyntaxNode>>> = modules.flatMap { m ->
            m.tree.root().descendants()
                .filter { it.type() == "function_definition" || it.type() == "class_definition" }
                .mapNotNull { d -> d.childByFieldName("name")?.let { m.textOf(it) to (m to d) } }.toList()
        }.groupBy({ it.first }, { it.second })
        // Modules reached through include() or a router elsewhere are only scanned from the including URLconf
        val includedModules: Set<SourceContext> = modules.flatMap { m ->
            m.tree.root().descendants()
                .mapNotNull { resolveInclude(m, it) }.toList()
                .flatMap { include -> listOfNotNull(resolveIncludedModule(pages, m, include.first)) + findRouterUrls(m, include.first).mapNotNull { resolveRouter(pages, m, it)?.file } }
                .filter { it !== m }
        }.toSet()
    }

    /**
     * A module found in includedModules yields an empty scan, so a URLconf is emitted only through
     * its includer with the full prefix rather than a second time with an empty prefix.
     */
    private fun scanModule(source: SourceContext, pages: PageIndex, index: UrlConfIndex): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>(); val diagnostics = mutableListOf<ApiDiagnostic>()
        if (source in index.includedModules) return ApiScan(emptyList(), emptyList())
        walkUrlConf(diagnostics, this, pages, index, endpoints, source, "", emptyList(), emptySet())
        return ApiScan(endpoints, diagnostics)
    }

    /**
     * visited holds the include chain leading to this module, not every module seen, so one module
     * included from two parents is walked twice with two different prefixes.
     */
    private fun walkUrlConf(
        diagnostics: MutableList<ApiDiagnostic>, scanner: DjangoEndpointScanner, pages: PageIndex,
        index: UrlConfIndex, endpoints: MutableList<ApiEndpoint>,
        source: SourceContext, prefix: String, keys: List<String>, visited: Set<String>
    ) {
        if (source.source.path in visited || visited.size >= 32) {
            diagnostics += ApiDiagnostic("URL_INCLUDE_CYCLE", "Django URL include cycle or nesting limit reached.", ApiEvidence(source.source.path, 1, 1)); return
        }
        // Null both for an unsupported urlpatterns expression and for a module with no urlpatterns
        // assignment, and either way the module contributes no endpoints.
        val nodes = UrlPatternCollector.resolvePatternList(source)
        if (nodes == null) {
            diagnostics += ApiDiagnostic("DYNAMIC_URLCONF", "Django urlpatterns is not a literal list.", ApiEvidence(source.source.path, 1, 1)); return
        }
        for (node in nodes) {
            // A bare element such as router.urls mounts that router at the current prefix, and the
            // object's text names the router.
            if (node.type() == "attribute") {
                node.childByFieldName("object")?.let { includeRouter(scanner, pages, diagnostics, endpoints, source, node, source.textOf(it), prefix, keys) }
                continue
            }
            val call = toCallSite(source, node) ?: continue
            // Calls other than path() and re_path() are skipped without a diagnostic.
            if (call.name != "path" && call.name != "re_path") continue
            val route = AstHelper.stringValue(source, AstHelper.argumentNode(source, call, 0, "route"))
            val view = AstHelper.argumentNode(source, call, 1, "view")
            // re_path entries are always reported and skipped, even when their route is a literal
            // string.
            if (route == null || view == null || call.name == "re_path") {
                diagnostics += ApiDiagnostic("UNRESOLVED_ROUTE", "Django dynamic/regular-expression route needs review; omitted.", source.evidenceOf(node)); continue
            }
            val routePath = joinPath(prefix, route)
            // inc is (include target, app name from the tuple form, namespace keyword), or null
            // when the view is not an include() call.
            val inc = resolveInclude(source, view)
            if (inc != null) {
                val includedModule = resolveIncludedModule(pages, source, inc.first)
                if (includedModule != null) {
                    // Key precedence is the namespace= argument, then the tuple's app name, then
                    // app_name in the included module; include("shop.urls", namespace="store")
                    // gives "store" even if shop.urls sets app_name = "shop".
                    val key = inc.third ?: inc.second ?: findAppName(includedModule)
                    walkUrlConf(diagnostics, scanner, pages, index, endpoints, includedModule, routePath, keys + listOfNotNull(key), visited + source.source.path)
                } else {
                    // A target that is not a module string may still be one or more router .urls,
                    // such as include(router.urls).
                    val list = findRouterUrls(source, inc.first)
                    // Router keys come only from the include call, since there is no included
                    // module to read app_name from.
                    list.forEach { includeRouter(scanner, pages, diagnostics, endpoints, source, node, it.childByFieldName("object")?.let(source::textOf) ?: "", routePath, keys + listOfNotNull(inc.third ?: inc.second)) }
                    if (list.isEmpty()) diagnostics += ApiDiagnostic("UNRESOLVED_INCLUDE", "Django include target could not be resolved uniquely.", source.evidenceOf(node))
                }
                continue
            }
            val viewCall = toCallSite(source, view)
            // For X.as_view(...) the reference is the receiver text X; otherwise it is the view
            // expression's text.
            val ref = if (viewCall?.name == "as_view") viewCall.receiver ?: "" else source.textOf(view)
            val imported = ImportResolver.resolveImport(pages, source, ref)
            val viewName = imported?.second ?: ref.substringAfterLast('.')
            val candidates = index.viewsByName[viewName] ?: emptyList()
            // With a resolved import, only definitions in the imported module count; without one,
            // the name must be unique across the project. Two modules that both define UserView,
            // with no resolvable import, leave resolved null.
            val resolved = if (imported != null) candidates.filter { it.first == imported.first }.singleOrNull() else candidates.singleOrNull()
            // Only classes go through ViewSetAnalyzer, so function views keep viewInfo null and
            // never get a serializer schema.
            val viewInfo = resolved?.takeIf { it.second.type() == "class_definition" }
                ?.let { ViewSetAnalyzer.analyzeViewSet(pages, it.first, it.second) }
            val arg = viewCall?.arguments?.firstOrNull()
            // as_view({"get": "list", "post": "create"}) yields [("GET", "list"), ("POST",
            // "create")]; entries with a non-string key are dropped, and a non-string value leaves
            // the action null.
            val overrides = if (arg?.type() == "dictionary") arg.namedChildren().mapNotNull { pair ->
                val m = AstHelper.stringValue(source, pair.childByFieldName("key"))?.uppercase(); m?.let { it to AstHelper.stringValue(source, pair.childByFieldName("value")) }
            } else null
            // An explicit action dictionary wins over methods derived from the resolved
            // definition.
            val methods = overrides ?: resolved?.let { extractMethods(it.first, it.second, viewInfo) } ?: emptyList()
            if (methods.isEmpty()) {
                diagnostics += ApiDiagnostic("UNRESOLVED_METHOD", "Django view methods need an api_view/require decorator or explicit class methods; omitted.", source.evidenceOf(node)); continue
            }
            // name="user-detail" under keys ["api", "v1"] becomes "api:v1:user-detail"; with no
            // name= argument the operation key is null.
            val operationKey = AstHelper.stringValue(source, findKeywordArgument(source, call, "name"))
                ?.let { joinKey(keys, it) }
            val schema = if (viewInfo != null && resolved != null) resolveSerializerSchema(pages, resolved.first, resolved.second) else null
            // The second element of each pair is the action that decides which schema shape and
            // status the endpoint gets.
            methods.filter { it.first.lowercase() in HttpPaths.httpMethods }.forEach {
                addEndpoint(diagnostics, endpoints, scanner, source, node, it.first, routePath, operationKey, resolved, schema, it.second, null, viewInfo?.warnings ?: emptyList())
            }
        }
    }

    /**
     * Returns (HTTP method, action) pairs; an empty list makes the caller emit UNRESOLVED_METHOD.
     */
    private fun extractMethods(source: SourceContext, definition: SyntaxNode, viewInfo: ViewSetAnalyzer.ViewInfo?): List<Pair<String, String?>> {
        if (definition.type() == "class_definition") {
            // Class bodies contribute methods whose names are HTTP verbs, such as def get,
            // uppercased and without an action.
            val declared = definition.childByFieldName("body")?.namedChildren()?.mapNotNull { stmt ->
                stmt.childByFieldName("name")?.let(source::textOf)?.takeIf { it in HttpPaths.httpMethods }?.uppercase()?.let { it to null }
            }.orEmpty()
            // Without analysis, or for a viewset, only declared verb methods count. Otherwise each
            // action maps to its method, and a GET action is labeled "list" whenever list is among
            // the actions. Declared methods come first, each borrowing the action of the same
            // method, and distinctBy keeps the first pair per method.
            return if (viewInfo == null || viewInfo.isViewSet) declared else
                viewInfo.actionNames.map { val m = ViewSetAnalyzer.methodByAction.getValue(it); m to if (m == "GET" && "list" in viewInfo.actionNames) "list" else it }
                    .let { s -> declared.map { d -> d.first to s.firstOrNull { it.first == d.first }?.second } + s }
                    .distinctBy { it.first }
        }
        // Decorators count only when they wrap this definition directly.
        val decorated = definition.parent()?.takeIf { it.type() == "decorated_definition" }
        val decorators = decorated?.namedChildren()?.filter { it.type() == "decorator" } ?: emptyList()
        val calls = decorators.flatMap { d -> d.descendants().mapNotNull { toCallSite(source, it) }.toList() }
        // @api_view(["GET", "post"]) yields GET and POST. The first matching decorator returns
        // even when its filtered list is empty, so the shortcut decorators below are not
        // consulted.
        calls.firstOrNull { it.name == "api_view" || it.name == "require_http_methods" }?.arguments?.firstOrNull()?.let { arg ->
            return arg.namedChildren().mapNotNull { AstHelper.stringValue(source, it) }.filter { it.lowercase() in HttpPaths.httpMethods }.map { it.uppercase() to null }
        }
        // Exact text match, so a qualified form such as @decorators.require_GET does not count.
        if (decorators.any { source.textOf(it) == "@require_GET" || source.textOf(it) == "@require_safe" }) return listOf("GET" to null)
        if (decorators.any { source.textOf(it) == "@require_POST" }) return listOf("POST" to null)
        return emptyList()
    }

    /**
     * Null when ViewSetAnalyzer finds no serializer class for the view.
     */
    private fun resolveSerializerSchema(pages: PageIndex, view: SourceContext, viewNode: SyntaxNode): DrfSchemaBuilder.SchemaResult? {
        val serializer = ViewSetAnalyzer.findSerializerClass(pages, view, viewNode) ?: return null
        return DrfSchemaBuilder.buildSchema(pages, serializer.first, serializer.second)
    }

    /**
     * Maps a standard viewset action to request schema, response schema and status. partial_update
     * drops "required" so every input field is optional. A null or custom action gives no spec,
     * which adds review warnings in addEndpoint.
     */
    private fun buildSpecForAction(action: String?, schema: DrfSchemaBuilder.SchemaResult): ViewSpec? = when (action) {
        "list"           -> ViewSpec(null, mapOf("type" to "array", "items" to schema.outputSchema), "200")
        "retrieve"       -> ViewSpec(null, schema.outputSchema, "200")
        "create"         -> ViewSpec(schema.inputSchema, schema.outputSchema, "201")
        "update"         -> ViewSpec(schema.inputSchema, schema.outputSchema, "200")
        "partial_update" -> ViewSpec(schema.inputSchema.minus("required"), schema.outputSchema, "200")
        "destroy"        -> ViewSpec(null, null, "204")
        else             -> null
    }

    private fun resolveInclude(source: SourceContext, node: SyntaxNode): Triple<SyntaxNode, String?, String?>? {
        val call = toCallSite(source, node) ?: return null
        if (call.name != "include") return null
        // Keyword arguments are skipped, so the first positional argument is the target even when
        // namespace= comes first.
        val first = call.arguments.firstOrNull { it.type() != "keyword_argument" } ?: return null
        val namespace = AstHelper.stringValue(source, findKeywordArgument(source, call, "namespace"))
        return if (first.type() == "tuple") {
            // Tuple form (module, app_name); isExtra drops comment nodes, and an empty tuple makes
            // the whole result null.
            val values = first.namedChildren().filterNot { it.isExtra }; Triple(values.firstOrNull() ?: return null, AstHelper.stringValue(source, values.getOrNull(1)), namespace)
        } else Triple(first, null, namespace)
    }

    /**
     * Only string-literal targets resolve to a module; variables and router attributes return null
     * here.
     */
    private fun resolveIncludedModule(pages: PageIndex, source: SourceContext, node: SyntaxNode): SourceContext? {
        val s = AstHelper.stringValue(source, node) ?: return null
        return ImportResolver.resolveModule(pages, source, s)
    }

    private fun resolveRouter(pages: PageIndex, source: SourceContext, node: SyntaxNode): DrfRouters.DrfRouter? {
        // Accepts only X.urls attributes and resolves the router named by X's text.
        if (node.type() != "attribute" || node.childByFieldName("attribute")?.let(source::textOf) != "urls") return null
        val name = node.childByFieldName("object")?.let(source::textOf) ?: return null
        return resolveRouterByName(pages, source, name)
    }

    private fun resolveRouterByName(pages: PageIndex, source: SourceContext, name: String): DrfRouters.DrfRouter? =
        if (name.isEmpty()) null else DrfRouters.resolveRouter(pages, source, name)

    /**
     * An empty segment keeps the prefix's trailing slash: if joining ["api/"] alone drops the
     * slash, it is appended again, so path("", ...) under "api/" stays "api/".
     */
    private fun joinPath(prefix: String, segment: String): String = if (segment.isEmpty()) joinPath(listOf(prefix)).let { if (prefix.endsWith('/') && !it.endsWith('/')) "$it/" else it } else joinPath(listOf(prefix, segment))

    /**
     * ["api"] with "users" gives "api:users"; with no keys the name is returned unchanged.
     */
    private fun joinKey(keys: List<String>, key: String): String = (keys + key).joinToString(":")

    /**
     * Uses the first top-level app_name assignment whose value is a string literal; a non-literal
     * value moves the search on to later statements.
     */
    private fun findAppName(source: SourceContext): String? = source.tree.root().namedChildren().firstNotNullOfOrNull { raw ->
        val statement = if (raw.type() == "expression_statement") raw.firstNamedChild() else raw
        statement?.takeIf { it.type() == "assignment" && it.childByFieldName("left")?.let(source::textOf) == "app_name" }
            ?.let { AstHelper.stringValue(source, it.childByFieldName("right")) }
    }

    private fun findRouterUrls(source: SourceContext, node: SyntaxNode): List<SyntaxNode> {
        val items = UrlPatternCollector.collectPatterns(source, node, emptyList()) ?: return emptyList()
        // Items are returned only when the node is not a literal list or tuple and every collected
        // item is an X.urls attribute. include([path(...)]) therefore yields an empty list, which
        // the caller reports as UNRESOLVED_INCLUDE.
        return if (node.type() == "list" || node.type() == "tuple" || !items.all { it.type() == "attribute" && it.childByFieldName("attribute")?.let(source::textOf) == "urls" }) emptyList() else items
    }

    /**
     * Builds one endpoint record for one method, or only a diagnostic when the path cannot be
     * parsed.
     */
    private fun addEndpoint(
        diagnostics: MutableList<ApiDiagnostic>, endpoints: MutableList<ApiEndpoint>, scanner: DjangoEndpointScanner,
        source: SourceContext, node: SyntaxNode, method: String, path: String, operationId: String?, handler: Pair<SourceContext, SyntaxNode>?,
        schema: DrfSchemaBuilder.SchemaResult?, action: String?, mount: ApiMount?, warnings: List<String>
    ) {
        val result = RoutePathParser.parse(path)
        // The endpoint is dropped when RoutePathParser cannot handle the path or its converters.
        if (result == null) { diagnostics += ApiDiagnostic("UNSUPPORTED_PATH", "Django path converter needs review.", source.evidenceOf(node)); return }

        // A spec exists only when a serializer schema was found and the action is one of the six
        // standard actions.
        val spec = schema?.let { scanner.buildSpecForAction(action, it) }

        // Build warnings
        val warn = mutableListOf<String>()
        if (spec == null) warn += "Django middleware, serializers, generic view inheritance and global URL configuration are not resolved"
        if (action == "list") warn += "Pagination, when configured, wraps the list in a page object"
        warn += warnings
        schema?.warnings?.let { warn.addAll(it) }

        // Response statuses need review when no spec was resolved for the action
        val responseWarning = if (spec == null) "Response statuses and schemas need review" else null

        endpoints.add(
            toEndpoint(source, node, scanner.framework, method, result.path)
                .copy(
                    parameters = result.parameters,
                    requestSchema = spec?.requestSchema,
                    responseSchema = spec?.responseSchema,
                    status = spec?.statusCode,
                    unresolved = listOf("Authentication and middleware are not resolved") + listOfNotNull(responseWarning) + warn,
                    name = operationId,
                    requestRequired = if (spec?.requestSchema != null) (action != "partial_update") else null,
                    context = source.textOf(node) + (handler?.let { (s, n) ->
                        if (s === source && n.startByte() >= node.startByte() && n.endByte() <= node.endByte()) null
                        else "\n${s.source.path}:\n${s.textOf(n)}"
                    } ?: ""),
                    mount = mount,
                    handler = handler?.let { (s, n) -> s.evidenceOf(n) }
                )
        )
    }

    private class ViewSpec(val requestSchema: Map<String, Any>?, val responseSchema: Map<String, Any>?, val statusCode: String)

    /**
     * Reads urlpatterns only from top-level statements, so assignments inside functions or
     * conditionals are ignored.
     */
    private object UrlPatternCollector {
        fun findUrlPatterns(source: SourceContext): List<SyntaxNode> = source.tree.root().namedChildren().mapNotNull {
            val n = if (it.type() == "expression_statement") it.firstNamedChild() else it
            n?.takeIf { a -> (a.type() == "assignment" || a.type() == "augmented_assignment") &&
                a.childByFieldName("left")?.let(source::textOf) == "urlpatterns" }
        }

        /**
         * Processes assignments in source order: = replaces the list and += appends. urlpatterns =
         * [a] followed by urlpatterns += router.urls gives [a, router.urls]. Any unsupported right
         * side makes the whole result null.
         */
        fun resolvePatternList(source: SourceContext): List<SyntaxNode>? {
            var result: List<SyntaxNode>? = null
            for (n in findUrlPatterns(source)) {
                result = collectPatterns(source, n.childByFieldName("right") ?: return null, result ?: emptyList())?.let {
                    if (n.type() == "assignment") it else (result ?: emptyList()) + it
                } ?: return null
            }
            return result
        }

        /**
         * List and tuple elements are returned unexpanded. + joins both sides and fails if either
         * side fails. An urlpatterns identifier stands for the entries collected so far, and
         * format_suffix_patterns(...) is unwrapped to its first argument.
         */
        fun collectPatterns(source: SourceContext, node: SyntaxNode, current: List<SyntaxNode>): List<SyntaxNode>? {
            return when (node.type()) {
                "list", "tuple" -> node.namedChildren().filterNot(SyntaxNode::isExtra)
                "binary_operator" -> (node.childByFieldName("left")?.let { collectPatterns(source, it, current) } ?: return null) + (node.childByFieldName("right")?.let { collectPatterns(source, it, current) } ?: return null)
                "attribute" -> if (source.textOf(node).endsWith(".urls")) listOf(node) else null
                "identifier" -> if (source.textOf(node) == "urlpatterns") current else null
                "call" -> toCallSite(source, node)?.takeIf { it.name == "format_suffix_patterns" }?.arguments?.firstOrNull()?.let { collectPatterns(source, it, current) }
                else -> null
            }
        }
    }

    companion object {
        /**
         * Kept in the companion, so it reaches scanner members through the scanner argument rather
         * than this.
         */
        private fun includeRouter(
            scanner: DjangoEndpointScanner,
            pages: PageIndex,
            diagnostics: MutableList<ApiDiagnostic>, endpoints: MutableList<ApiEndpoint>,
            source: SourceContext, node: SyntaxNode, name: String, prefix: String, keys: List<String>
        ) {
            val router = scanner.resolveRouterByName(pages, source, name)
            if (router == null) {
                diagnostics += ApiDiagnostic("UNRESOLVED_INCLUDE", "Django include target could not be resolved uniquely.", source.evidenceOf(node)); return
            }
            val (routes, issues) = DrfRouters.buildRoutes(pages, router)
            // Issues from building routes become diagnostics located in their own files.
            issues.forEach { diagnostics += ApiDiagnostic(it.code, it.message, it.file.evidenceOf(it.node)) }
            // The mount records the router's name, file, start line and the normalized prefix it
            // sits under.
            val mount = ApiMount(router.name, "router", router.file.source.path, router.node.startLine(), joinPath(listOf(prefix)))
            // Keyed by viewset class node, so every route of one viewset builds its serializer
            // schema once for each router mount.
            val schemaCache = HashMap<SyntaxNode, DrfSchemaBuilder.SchemaResult?>()
            for (route in routes) {
                val schema = route.viewSetPair?.let { schemaCache.getOrPut(it.second) {
                    scanner.resolveSerializerSchema(pages, it.first, it.second) } }
                val opKey = route.urlName?.let { scanner.joinKey(keys, it) }
                // Evidence comes from the route's own file and node, not the including URLconf;
                // the route path is joined under the include prefix.
                scanner.addEndpoint(diagnostics, endpoints, scanner, route.file, route.node, route.httpMethod, scanner.joinPath(prefix, route.path), opKey, route.handler, schema, route.action, mount, route.warnings)
            }
        }
    }

}
