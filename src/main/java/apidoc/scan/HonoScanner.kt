/*
 * Finds Hono routes in TypeScript pages that import from Hono packages and records them in a
 * RouterGraph, with one scope per accepted page. In each page, `new` expressions of imported names
 * ending in "Hono" are declared as routers, and any basePath literals in their construction chains
 * are joined into the router's prefix. Binding chains and statement call chains rooted at a known
 * router are then walked in source order. Route verbs add routes, route() mounts another router,
 * and basePath creates an overlay router that later calls in the chain target.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.typescript.RouterGraph

class HonoScanner : ApiScanner {
    override val framework: String = "hono"

    private fun isHonoPackage(path: String): Boolean = path == "hono" || path.startsWith("hono/") || path.startsWith("@hono/")

    override fun accepts(context: SourceContext): Boolean = context.source.path
        .substringAfterLast('.') in TypeScriptLanguage.extensions && hasImportAliases(context, ::isHonoPackage)

    override fun scan(pageIndex: PageIndex): ApiScan {
        val graph = RouterGraph(framework)
        // build() runs only after every accepted page has filled its scope of the shared graph.
        pageIndex.pages.filter(::accepts).forEach { context -> collectRoutes(context, graph.scopeFor(context)) }
        return graph.build()
    }

    private fun collectRoutes(context: SourceContext, scope: RouterGraph.Scope) {
        // Keeps the aliases whose imported name ends in "Hono", so `import { Hono as App }`
        // contributes "App".
        val honoNames = collectImportAliases(context, ::isHonoPackage)
            .filterValues { it.endsWith("Hono") }
            .keys
        populateModuleGraph(context, scope)
        val chains = collectBindingChains(context)
        val honoChains = chains.filter { (_, call) ->
            call.node.type == "new_expression" &&
                call.node.childByField("constructor")?.let(context::textOf) in honoNames
        }
        honoChains.forEach { (binding, call) ->
            val basePath = call.callSites.filter { it.name == "basePath" }
                .mapNotNull { context.stringLiteralValue(it.arguments.firstOrNull()) }
                .let(::joinPath)
            scope.declareRouter(binding, basePath)
        }

        chains.forEach { (binding, call) ->
            when {
                (binding to call) in honoChains -> {
                    // basePath-at-construction chain: walk the remaining calls on the binding
                    val rest = call.callSites.filter { it.name != "basePath" }
                    walkCalls(context, binding, rest, scope)
                }
                call.node.type == "identifier" && scope.isRouter(context.textOf(call.node)) -> {
                    val first = call.callSites.firstOrNull()
                    // `const b = app.basePath("/x")` makes b a new router mounted under app with
                    // an empty path.
                    if (first?.name == "basePath") {
                        val basePath = context.stringLiteralValue(call.callSites.first().arguments.firstOrNull()).orEmpty()
                        scope.declareRouter(binding, basePath)
                        scope.mount(context.textOf(call.node), "", binding)
                        walkCalls(context, binding, call.callSites.drop(1), scope)
                    } else {
                        // Without a leading basePath, the chain's calls register on the root
                        // router, not on the binding.
                        walkCalls(context, context.textOf(call.node), call.callSites, scope)
                    }
                }
            }
        }
        // These are chains not bound to a name, such as a bare `app.get(...)` statement.
        collectCallChains(context).forEach { chain ->
            if (chain.node.type == "identifier") {
                val name = context.textOf(chain.node)
                if (scope.isRouter(name)) walkCalls(context, name, chain.callSites, scope)
            }
        }
    }

    private fun walkCalls(context: SourceContext, start: String, sites: List<CallSite>, scope: RouterGraph.Scope) {
        var current = start
        var lastPath: String? = null
        sites.forEach { site ->
            val firstArgument = site.arguments.firstOrNull()
            when (site.name) {
                in routeMethods -> {
                    val literal = context.stringLiteralValue(firstArgument)
                    // A literal path wins. Otherwise the previous path is reused only when the
                    // first argument is handler-like or is a sole identifier. So `app.get("/a",
                    // h).post(h2)` adds POST on "/a", while other cases give a null path.
                    val path = literal ?: lastPath.takeIf { firstArgument?.type in handlerNodeTypes || site.arguments.size == 1 && firstArgument?.type == "identifier" }
                    lastPath = path
                    // For "all", the verb list is left empty.
                    val verbs = if (site.name == "all") emptyList() else listOf(site.name.uppercase())
                    scope.addRoute(current, verbs, path, site.node)
                }
                "on" -> {
                    val methods = stringValues(context, firstArgument)
                    val paths = stringValues(context, site.arguments.getOrNull(1))
                    if (methods.isEmpty() || paths.isEmpty()) {
                        // When the methods or paths are not literals, a single GET route with a
                        // null path is recorded.
                        scope.addRoute(current, listOf("GET"), null, site.node)
                    } else {
                        paths.forEach { path -> scope.addRoute(current, methods.map { it.uppercase() }, path, site.node) }
                        lastPath = paths.last()
                    }
                }
                "route" -> {
                    val mount = site.arguments.getOrNull(1)?.takeIf { it.type == "identifier" }?.let(context::textOf)
                    val path = context.stringLiteralValue(firstArgument)
                    // A mount is recorded only for a literal path and a plain identifier as the
                    // child router.
                    if (mount != null && path != null) scope.mount(current, path, mount)
                }
                "basePath" -> {
                    // The start offset keeps each basePath call site's overlay name distinct.
                    // Routes later in the chain attach to the overlay.
                    val overlay = "$current#${site.node.startOffset}"
                    val path = context.stringLiteralValue(firstArgument).orEmpty()
                    scope.declareRouter(overlay, path)
                    scope.mount(current, "", overlay)
                    current = overlay
                }
            }
        }
    }

    private fun stringValues(context: SourceContext, node: SyntaxNode?): List<String> = when {
        // Array literals yield each string element. Any other node yields one value or none.
        node?.type == "array" -> node.children.mapNotNull { context.stringLiteralValue(it) }
        else -> listOfNotNull(context.stringLiteralValue(node))
    }

    companion object {
        private val routeMethods = HttpPaths.httpMethods + "all"
        private val handlerNodeTypes = setOf("arrow_function", "function_expression", "function", "call_expression")
    }
}
