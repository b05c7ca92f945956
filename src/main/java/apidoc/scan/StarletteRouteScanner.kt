/*
 * Gathers Starlette HTTP endpoints and WebSocket routes from Python modules into one scan result.
 * `scan` first builds a cross-module mount graph. Owner keys come from the module-level
 * assignments that hold `Route`/`WebSocketRoute` calls and from Starlette/Router objects. `Mount`
 * calls that name an imported app become parent-to-child edges, and every owner that is no edge's
 * child becomes a root with an empty prefix. Each module is then walked for route calls, route
 * decorators and `add_route` calls, and each walk prefixes its paths through that graph.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.PythonMounts
import com.altatix.apidoc.language.python.PythonPath

/**
 * Scans Starlette routing. The mount graph is built from `Mount` calls; `Route`/`WebSocketRoute`
 * calls, `route`/`websocket_route` decorators and `add_route`/`add_websocket_route` calls each get
 * their own scan.
 *
 * An HTTP route without a literal `methods=` falls back to the methods declared by a class
 * endpoint, else to GET. WebSocket routes are recorded as sockets rather than as operations.
 */
class StarletteRouteScanner : ApiScanner {
    /**
     * Passed to `ScanResultBuilder` as the framework label of every result this scanner emits.
     */
    override val framework: String = "starlette"

    /**
     * `scan` also uses this as its module filter, so only `.py` files that `AppDetector` reports
     * as importing starlette are ever walked.
     */
    override fun accepts(source: SourceContext): Boolean =
        source.source.path.endsWith(".py") && AppDetector.importsFramework(source, frameworkNames)

    override fun scan(index: PageIndex): ApiScan {
        val builder =
            ScanResultBuilder(
                framework,
                listOf("Middleware, authentication and response schemas are not resolved"),
            )
        // The later `getValue` lookups on `matchers` and `routeObjects` rely on every module
        // coming from this filtered list.
        val modules = index.pages.filter(::accepts)
        val matchers = modules.associateWith(AppDetector::detect)
        // Keys are the names of Starlette/Router objects found in the module; decorators and
        // `add_route` calls only count when their receiver is one of these names.
        val routeObjects = modules.associateWith { m -> AstHelper.findClasses(m, matchers.getValue(m), frameworkNames, setOf("Starlette", "Router")) }
        // `Mount` calls whose app cannot be resolved to an import are dropped here, because
        // `mountEdge` returns null for them.
        val mountEdges =
            modules.flatMap { m ->
                findCallsNamed(m, matchers, "Mount").mapNotNull { site -> mountEdge(index, m, matchers, site) }
            }
        // Every route call's owner key, plus one "<path>:<name>" key per route object, becomes a
        // candidate owner; duplicates collapse later in `associateWith`.
        val routeKeys = modules.flatMap { m ->
            findCallsNamed(m, matchers, "Route", "WebSocketRoute").map(CallSite::node).map { node ->
                resolveOwnerKey(m, node)
            } + routeObjects.getValue(m).keys.map { "${m.source.path}:$it" }
        }
        // ":root" is always added so routes outside a module-level assignment still resolve
        // against an empty root prefix.
        val ownerKeys = routeKeys + mountEdges.map(PythonMounts.Edge::parent) + ":root"
        // Roots are owners that no edge points to. For example, if main.py:app mounts
        // api.py:router, only main.py:app is a root with "", and router is reached through the
        // edge.
        val mounts = PythonMounts(
            ownerKeys.filter { key -> mountEdges.none { it.child == key } }.associateWith { "" },
            mountEdges,
        )
        modules.forEach { m ->
            findCallsNamed(m, matchers, "Route", "WebSocketRoute").forEach { site ->
                val path = AstHelper.stringValue(m, AstHelper.argumentNode(m, site, 0, "path"))
                // These are the prefixes of Mount calls enclosing this route in the same
                // expression. `mountPrefixes` separately adds prefixes from the cross-module
                // mount graph, reached through the owner key.
                val prefixes = resolvePrefixes(m, matchers, site.node)
                // The endpoint comes from position 1 or `endpoint=`, and is resolved to a (module,
                // node) pair; it stays null when that text names no known class.
                val endpointNode = AstHelper.argumentNode(m, site, 1, "endpoint")
                val endpoint = endpointNode?.let { AstHelper.resolveClass(index, m, m.textOf(it)) }
                if (path == null || prefixes == null) {
                    builder.addDiagnostic(m, site.node, "UNRESOLVED_ROUTE", "Starlette route or mount path is not a literal; omitted.")
                } else {
                    // These graph prefixes are kept apart from `fullPath` and handed to the
                    // builder on their own.
                    val mountPrefixes = mounts.resolveMounts(resolveOwnerKey(m, site.node))
                    // Example: `Mount("/api", routes=[Route("/users", ...)])` gives prefixes
                    // ["/api"], so `joinPath` receives ["/api", "/users"].
                    val fullPath = joinPath(prefixes + path)
                    if (site.name == "WebSocketRoute") {
                        builder.addSockets(m, site.node, mountPrefixes, fullPath, ::toPythonPath, endpoint)
                    } else {
                        // Methods are resolved in this order: a literal `methods=`, then the names
                        // of the verb methods a class endpoint declares, then GET. A function
                        // endpoint without `methods=` always gets GET.
                        val methods = AstHelper.stringList(m, findKeywordArgument(m, site, "methods"))
                            ?: endpoint?.takeIf { it.second.type == "class_definition" }
                                ?.let { (endpointModule, node) -> AstHelper.classMethodEntries(endpointModule, node).map { it.first } }
                            ?: listOf("GET")
                        // An empty list can only come from a literal `methods=` or from a class
                        // endpoint, never from the GET fallback. It is reported rather than emitted
                        // as a route with no operation.
                        if (methods.isEmpty()) {
                            builder.addDiagnostic(
                                m,
                                site.node,
                                "UNRESOLVED_METHOD",
                                "Starlette endpoint class answers no HTTP method it declares; omitted.",
                            )
                        } else {
                            builder.addEndpoints(
                                m,
                                site.node,
                                methods,
                                mountPrefixes,
                                fullPath,
                                ::toPythonPath,
                                endpoint,
                            )
                        }
                    }
                }
            }
            // Decorators and `add_route` calls are matched against the route objects of this
            // module only.
            val routes = routeObjects.getValue(m)
            m.tree.root.walk().filter(::isDecoratedDefinition).forEach { decorated ->
                val definition = decorated.named("definition") ?: return@forEach
                decorated.namedChildren().filter { it.type == "decorator" }.forEach { decorator ->
                    val call = decorator.namedChildren().firstOrNull()?.takeIf { it.type == "call" } ?: return@forEach
                    val site = toCallSite(m, call) ?: return@forEach
                    if (site.name !in setOf("route", "websocket_route") || site.receiver !in routes) return@forEach
                    val path =
                        AstHelper.stringValue(m, AstHelper.argumentNode(m, site, 0, "path")) ?: run {
                            builder.addDiagnostic(m, decorator, "UNRESOLVED_ROUTE", "Starlette route path is not a literal; omitted.")
                            return@forEach
                        }
                    // The receiver's owner key gives the mount prefixes; enclosing `Mount`
                    // expressions play no part for decorator routes.
                    val prefixes = mounts.resolveMounts("${m.source.path}:${site.receiver}")
                    if (site.name == "websocket_route") {
                        // The decorated function or class in this module is itself the endpoint.
                        builder.addSockets(m, decorator, prefixes, path, ::toPythonPath, m to definition)
                    } else {
                        // Here methods come only from a literal `methods=` or default to GET, with
                        // no fallback to class verb methods.
                        builder.addEndpoints(
                            m,
                            decorator,
                            AstHelper.stringList(m, findKeywordArgument(m, site, "methods")) ?: listOf("GET"),
                            prefixes,
                            path,
                            ::toPythonPath,
                            m to definition,
                        )
                    }
                }
            }
            m.tree.root.walk().filter(::isCall).mapNotNull { toCallSite(m, it) }
                .filter { isRouteAddCall(routes, it) }.forEach { site ->
                    val path = AstHelper.stringValue(m, AstHelper.argumentNode(m, site, 0, "path")) ?: return@forEach
                    // For `add_route` the endpoint is read from position 1 or the `route=`
                    // keyword.
                    val endpoint = AstHelper.argumentNode(m, site, 1, "route")?.let { AstHelper.resolveClass(index, m, m.textOf(it)) }
                    val prefixes = mounts.resolveMounts("${m.source.path}:${site.receiver}")
                    if (site.name == "add_websocket_route") {
                        builder.addSockets(m, site.node, prefixes, path, ::toPythonPath, endpoint)
                    } else {
                        builder.addEndpoints(
                            m,
                            site.node,
                            AstHelper.stringList(m, findKeywordArgument(m, site, "methods")) ?: listOf("GET"),
                            prefixes,
                            path,
                            ::toPythonPath,
                            endpoint,
                        )
                    }
                }
        }
        return builder.toScan()
    }

    /**
     * Handed to the builder as the parser that turns each route path into a `PythonPath`.
     */
    private fun toPythonPath(path: String): PythonPath? = RoutePathParser.parseWithSyntax(path, false)

    /**
     * Turns one `Mount` call into an edge from its owner key to "<target module path>:<target
     * name>", carrying the mount's full literal prefix.
     */
    private fun mountEdge(
        index: PageIndex,
        m: SourceContext,
        matchers: Map<SourceContext, AppDetector>,
        site: CallSite,
    ): PythonMounts.Edge? {
        // `routes=` takes priority over the positional or `app=` argument.
        val app =
            findKeywordArgument(m, site, "routes") ?: AstHelper.argumentNode(m, site, 1, "app")
                ?: return null
        // An inline list such as `routes=[...]` is neither an identifier nor an attribute, so it
        // yields no edge; its inner routes get this prefix through `resolvePrefixes` instead.
        if (app.type != "identifier" && app.type != "attribute") return null
        val target =
            ImportResolver.resolveImport(index, m, m.textOf(app)) ?: return null
        val path = AstHelper.stringValue(m, AstHelper.argumentNode(m, site, 0, "path"))
        val prefixes = resolvePrefixes(m, matchers, site.node)
        // The prefix joins the enclosing mount paths with this mount's own path, and it is null if
        // either of those is non-literal.
        val prefix = prefixes?.takeIf { path != null }?.plus(path!!)?.let(::joinPath)
        // The parent is the owner of the `Mount` call itself, so nested app objects chain across
        // modules.
        return PythonMounts.Edge(resolveOwnerKey(m, site.node), "${target.first.source.path}:${target.second}", prefix)
    }

    private companion object {
        private val frameworkNames = setOf("starlette")
        private fun isMountCall(
            m: SourceContext,
            matchers: Map<SourceContext, AppDetector>,
            site: CallSite,
        ): Boolean = matchesCallAny(m, matchers, site, "Mount")

        /**
         * Compares the call's function text against `names` using the module's `AppDetector`; a
         * call with no `function` field never matches.
         */
        private fun matchesCallAny(
            m: SourceContext,
            matchers: Map<SourceContext, AppDetector>,
            site: CallSite,
            vararg names: String,
        ): Boolean {
            val function = site.node.named("function") ?: return false
            val text = m.textOf(function)
            return matchers.getValue(m).matches(
                text,
                frameworkNames,
                names.toSet(),
            )
        }

        /**
         * Returns every matching call in the module, in the order `walk()` visits them.
         */
        private fun findCallsNamed(
            m: SourceContext,
            matchers: Map<SourceContext, AppDetector>,
            vararg names: String,
        ): List<CallSite> =
            m.tree.root.walk().filter(::isCall).mapNotNull { toCallSite(m, it) }
                .filter { matchesCallAny(m, matchers, it, *names) }
                .toList()

        /**
         * Collects the path of each `Mount` call among the node's ancestors. With ancestors
         * yielded nearest first, `Mount("/a", routes=[Mount("/b", routes=[Route("/c")])])` gives
         * ["/a", "/b"] for the route.
         */
        private fun resolvePrefixes(
            m: SourceContext,
            matchers: Map<SourceContext, AppDetector>,
            node: SyntaxNode,
        ): List<String>? {
            val paths =
                node.ancestors().filter(::isCall).mapNotNull { toCallSite(m, it) }
                    .filter { isMountCall(m, matchers, it) }
                    .map { routePathOf(m, it) }
                    .toList()
            // A single non-literal mount path leaves the whole prefix chain unknown.
            return if (paths.any { it == null }) null else paths.filterNotNull().reversed()
        }

        /**
         * The owner is the left side of the enclosing module-level assignment (an expression_statement under the root),
         * as "<module path>:<target text>". For example, `app = Starlette(routes=[...])` in
         * main.py gives "main.py:app". Any other placement maps to ":root".
         */
        private fun resolveOwnerKey(
            m: SourceContext,
            node: SyntaxNode,
        ): String {
            // The first ancestor assignment whose grandparent is the root; assignments inside
            // functions or classes never match, so routes built there fall under ":root".
            val assignment =
                node.ancestors()
                    .firstOrNull { it.type == "assignment" && it.parent?.parent === m.tree.root }
            // An assignment with no `left` field is treated as having no owner.
            val target = assignment?.named("left") ?: return ":root"
            return "${m.source.path}:${m.textOf(target)}"
        }
        private fun isDecoratedDefinition(node: SyntaxNode): Boolean = node.type == "decorated_definition"
        private fun isCall(node: SyntaxNode): Boolean = node.type == "call"
        /**
         * Matches `add_route`/`add_websocket_route` only on receivers named as route objects in
         * the same module.
         */
        private fun isRouteAddCall(
            routes: Map<String, *>,
            site: CallSite,
        ): Boolean = site.name in setOf("add_route", "add_websocket_route") && site.receiver in routes
        /**
         * Reads the literal first or `path=` argument, or returns null when that argument is not a
         * literal string.
         */
        private fun routePathOf(
            m: SourceContext,
            site: CallSite,
        ): String? = AstHelper.stringValue(m, AstHelper.argumentNode(m, site, 0, "path"))
    }
}
