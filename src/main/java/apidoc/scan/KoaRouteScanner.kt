/*
 * Finds Koa routers in TypeScript sources that import @koa/router or koa-router, and turns their
 * construction and method calls into routes, prefixes and nested mounts in one RouterGraph. scan
 * creates the graph, visits each accepted page in its own scope, and builds the result last.
 * Within a scope, all routers are declared first; calls are registered only for variables the
 * scope already knows as routers.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.typescript.RouterGraph

/** Scans Koa router construction, following prefixes, nested routers and route/middleware objects. */
class KoaRouteScanner : ApiScanner {
    override val framework = "koa"

    /**
     * Accepts a page only if its extension is a TypeScript one and it imports one of the two Koa
     * router modules under some alias.
     */
    override fun accepts(context: SourceContext): Boolean =
        context.source.path.substringAfterLast('.') in TypeScriptLanguage.extensions &&
            context.hasImportAliases { it.isKoaRouter() }

    override fun scan(project: PageIndex): ApiScan {
        val graph = RouterGraph(framework)
        project.pages.filter(::accepts).forEach { source -> visitScope(source, graph.scopeFor(source)) }
        return graph.build()
    }

    private fun visitScope(
        module: SourceContext,
        scope: RouterGraph.Scope,
    ) {
        // The names the router class is imported under in this module; only constructions through
        // these names count as routers.
        val localClasses = module.collectImportAliases { it.isKoaRouter() }.keys

        module.populateModuleGraph(scope)
        val scopeBindings = module.collectBindingChains()
        scopeBindings.forEach { (variable, chain) ->
            val target = chain.node
            // For `new Router()` the callee is the constructor field, and for a plain `Router()`
            // call it is the function field; any other initializer has no callee and is skipped.
            val calleeNode =
                when (target.nodeType()) {
                    "new_expression" -> target.childByFieldName("constructor")
                    "call_expression" -> target.childByFieldName("function")
                    else -> null
                }
            val callee = calleeNode?.let(module::textOf)
            if (callee in localClasses) {
                // The prefix is read only from an object literal first argument with a `prefix`
                // key, quoted or bare, whose value is a string literal; `new Router({ prefix:
                // '/api' })` gives "/api", and anything else gives "".
                scope.declareRouter(
                    variable,
                    target
                        .childByFieldName("arguments")
                        ?.firstNamedChild()
                        ?.takeIf { it.nodeType() == "object" }
                        ?.namedChildren()
                        ?.firstOrNull { child ->
                            if (child.nodeType() != "pair") return@firstOrNull false
                            val key = child.childByFieldName("key")?.let { module.stringLiteralValue(it) ?: module.textOf(it) }
                            key == "prefix"
                        }?.childByFieldName("value")
                        ?.let { module.stringLiteralValue(it) }
                        .orEmpty(),
                )
            }
        }
        // This runs after every declaration, so calls chained onto the construction itself, like
        // `new Router().get(...)`, are only recorded for known routers.
        scopeBindings.forEach { (variable, chain) ->
            if (scope.isRouter(variable) && chain.callSites.isNotEmpty()) module.registerCalls(variable, chain.callSites, scope)
        }
        module.collectCallChains().forEach { usage ->
            val variable = usage.node.takeIf { it.nodeType() == "identifier" }?.let(module::textOf) ?: return@forEach
            if (scope.isRouter(variable)) module.registerCalls(variable, usage.callSites, scope)
        }
    }

    private fun SourceContext.registerCalls(
        router: String,
        calls: List<CallSite>,
        scope: RouterGraph.Scope,
    ) {
        calls.forEach { call ->
            val firstArgument = call.arguments.firstOrNull()
            val secondArgument = call.arguments.getOrNull(1)
            val name = call.name
            when {
                name in httpMethods -> {
                    // A leading string argument followed by a path string is a named route.
                    val usesRouteName = stringLiteralValue(firstArgument) != null && stringLiteralValue(secondArgument) != null
                    val routePath = if (usesRouteName) secondArgument else firstArgument
                    // `all` maps to an empty method list and `del` to DELETE, while other names
                    // are uppercased. `router.get('user', '/users/:id', h)` gives GET, path
                    // /users/:id and route name user. A path that is not a string literal is
                    // passed as null.
                    scope.addRoute(
                        router,
                        listOfNotNull(
                            when (name) {
                                "all" -> null
                                "del" -> "DELETE"
                                else -> name.uppercase()
                            },
                        ),
                        stringLiteralValue(routePath),
                        call.node,
                        if (usesRouteName) stringLiteralValue(firstArgument) else null,
                    )
                }

                name == "prefix" -> {
                    // A later `prefix('/v1')` declares the router again with that prefix; an
                    // argument that is not a string literal is ignored.
                    stringLiteralValue(firstArgument)?.let { scope.declareRouter(router, it) }
                }

                name == "use" -> {
                    val prefix = stringLiteralValue(firstArgument).orEmpty()
                    // Each argument is reduced to its call chain. An argument mounts its
                    // identifier under this router only if its chain is exactly one `routes()` or
                    // `middleware()` call on a plain identifier, like `other.routes()`.
                    call.arguments
                        .map { extractCallChain(it) }
                        .filter { chain ->
                            chain.callSites
                                .singleOrNull()
                                ?.name in setOf("routes", "middleware")
                        }.mapNotNull { chain ->
                            chain.node.takeIf { it.nodeType() == "identifier" }?.let(::textOf)
                        }.forEach { nested -> scope.mount(router, prefix, nested) }
                }
            }
        }
    }

    private fun String.isKoaRouter(): Boolean = this == "@koa/router" || this == "koa-router"

    private companion object {
        /**
         * The shared HTTP verbs, plus Koa's `all` and its `del` alias.
         */
        private val httpMethods = HttpPaths.httpMethods + setOf("all", "del")
    }
}
