/*
 * Finds the HTTP endpoints declared in Python modules that import bottle. Variables assigned from
 * `Bottle()` or `default_app()` become app keys of the form "modulePath:name", with ":default"
 * standing for the module-level decorators. `.mount(prefix, app)` calls become parent-to-child
 * edges, and apps that are never mounted are roots. Decorated route functions are then turned into
 * endpoints under every prefix chain of their app. The steps must run in order: app keys first,
 * then edges, then the mount tree, then routes.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.language.python.PythonMounts

/**
 * [ApiScanner] for bottle applications. Bottle is decorator-based, but --
 * unlike Flask -- it has mountable apps: `parent.mount("/prefix", child)`
 * nests another bottle app under the parent's route tree. That composition is
 * resolved statically here.
 *
 * Apps are the variables assigned from `Bottle()` or `default_app()`; routes
 * declared through the module-level decorators belong to the default app.
 */
class BottleScanner : ApiScanner {
    override val framework: String = "bottle"

    override fun accepts(module: SourceContext): Boolean =
        module.source.path.endsWith(".py") && AppDetector.importsFramework(module, frameworkNames)

    override fun scan(index: PageIndex): ApiScan {
        val builder = ScanResultBuilder(
            framework,
            listOf("Plugins, hooks and response schemas are not resolved")
        )
        val modules = index.pages
            .filter { accepts(it) }
        // Detection runs once per module and is reused both for finding apps and for telling
        // module-level decorators apart from app-bound ones.
        val detectors = modules.associateWith { AppDetector.detect(it) }

        // A module `svc.py` with `api = Bottle()` yields the key "svc.py:api". Only names in this
        // set count as apps later on.
        val appRefs = modules.flatMap { module ->
            AstHelper.findClasses(
                module,
                detectors.getValue(module),
                frameworkNames,
                setOf("Bottle", "default_app")
            )
                .keys
                .map { "${module.source.path}:$it" }
        }.toSet()

        // The receiver of a `mount` call is the parent, and argument 1 or the `app` keyword is the
        // child. The call is dropped unless both sides resolve to a known app.
        val edges = modules.flatMap { module ->
            module.tree.root.descendants()
                .filter { it.type == "call" }
                .mapNotNull { module.toCallSite(it) }
                .filter { it.name == "mount" }
                .mapNotNull { site ->
                    val parent = appRefs.resolveAppRef(module, index, site.receiver ?: return@mapNotNull null)
                        ?: return@mapNotNull null
                    // The child argument is read as source text and resolved like a name, so it
                    // keeps the edge only if that text leads to a recorded app key.
                    val child = AstHelper.argumentNode(module, site, 1, "app")?.let(module::textOf)
                        ?.let { appRefs.resolveAppRef(module, index, it) } ?: return@mapNotNull null
                    PythonMounts.Edge(
                        parent,
                        child,
                        AstHelper.stringValue(module, AstHelper.argumentNode(module, site, 0, "prefix"))
                    )
                }
                .toList()
        }

        // Apps that are not mounted anywhere are roots, mapped to an empty prefix.
        val mounts = PythonMounts(
            (appRefs + ":default")
                .filter { app -> edges.none { it.child == app } }
                .associateWith { "" },
            edges
        )

        modules.forEach { module ->
            val detector = detectors.getValue(module)
            module.tree.root.descendants()
                .filter { it.type == "decorated_definition" }
                .forEach { node ->
                    val definition = node.child("definition") ?: return@forEach
                    node.children
                        .filter { it.type == "decorator" }
                        .forEach decorator@{ decoratorNode ->
                            val site = decoratorNode.children.firstOrNull()
                                ?.takeIf { it.type == "call" }
                                ?.let(module::toCallSite) ?: return@decorator
                            // Decorators other than `route` and the HTTP-method names, such as
                            // hooks, produce no endpoints.
                            if (site.name != "route" && site.name !in HttpPaths.httpMethods) return@decorator
                            val functionName = site.node.child("function")?.let(module::textOf) ?: return@decorator
                            // `@route("/x")` imported from bottle is a module-level decorator and
                            // goes to the shared default app. `@api.get("/x")` instead resolves
                            // its receiver, for example to "svc.py:api".
                            val appKey = if (detector.matches(functionName, frameworkNames, decoratorHttpMethods)) {
                                ":default"
                            } else {
                                appRefs.resolveAppRef(module, index, site.receiver ?: return@decorator)
                                    ?: return@decorator
                            }
                            val rawPath = AstHelper.argumentNode(module, site, 0, "path")
                            val paths = rawPath?.let { AstHelper.stringLiterals(module, it) }
                            // `route` without a `method` keyword means GET. Shorthand decorators
                            // pass their own name, such as "post", as the method.
                            val methods = if (site.name == "route") {
                                module.findKeywordArgument(site, "method")?.let { AstHelper.stringLiterals(module, it) }
                                    ?: listOf("GET")
                            } else listOf(site.name)
                            // A missing or non-literal path is reported and the route is omitted.
                            if (paths == null) {
                                builder.addDiagnostic(
                                    module,
                                    decoratorNode,
                                    "UNRESOLVED_ROUTE",
                                    "Bottle route path is not a literal (a route with none takes its function's name); omitted."
                                )
                                return@decorator
                            }
                            // Every literal path is converted to brace form and emitted under each
                            // prefix chain that `resolveMounts` returns for the app.
                            paths.forEach { path ->
                                builder.addEndpoints(
                                    module,
                                    decoratorNode,
                                    methods,
                                    mounts.resolveMounts(appKey),
                                    path,
                                    { RoutePathParser.parseWithSyntax(it.toBracePath(), true) },
                                    module to definition
                                )
                            }
                        }
                }
        }
        return builder.toScan()
    }

    /**
     * Follows imports to the module and name that define the value. It returns that key only if it
     * is a known app, and null otherwise.
     */
    private fun Set<String>.resolveAppRef(
        module: SourceContext, index: PageIndex, name: String
    ): String? =
        ImportResolver.resolveImport(index, module, name)?.let { (targetModule, targetName) ->
            "${targetModule.source.path}:$targetName".takeIf { it in this }
        }

    private companion object {
        val frameworkNames = setOf("bottle")
        /**
         * Only these names are checked when deciding whether a decorator is one of bottle's
         * module-level functions.
         */
        val decoratorHttpMethods = setOf("route", "get", "post", "put", "delete", "patch")
    }
}
