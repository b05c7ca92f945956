/*
 * Finds Falcon `add_route` calls in Python modules and turns each routed resource's responders
 * into endpoints and sockets, or into diagnostics when they can't be resolved. `scan` first keeps
 * the pages that `accepts` allows. It then gathers a key for every `App`/`API` instance across
 * those modules. Each module's calls are walked next, and a route counts only when its receiver
 * resolves to one of those keys. Every result goes into one `ScanResultBuilder`, and `toScan`
 * returns it at the end.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.PythonPath

/**
 * Scans Falcon routes (`app.add_route("/items", Item())`) registered on `App`/`API` instances.
 * The `on_<verb>` responders of the routed resource class become endpoints, and an
 * `on_websocket` responder becomes a socket. Hooks, middleware and response schemas are not
 * resolved.
 */
class FalconScanner : ApiScanner {
    override val framework = "falcon"

    /**
     * `scan` reuses this test to pick its modules, so a file must both end in `.py` and import
     * `falcon`.
     */
    override fun accepts(context: SourceContext): Boolean =
        context.source.path.endsWith(".py") &&
            AppDetector.importsFramework(context, frameworkNames)

    override fun scan(pages: PageIndex): ApiScan {
        val builder =
            ScanResultBuilder(
                framework,
                listOf("Hooks, middleware and response schemas are not resolved"),
            )
        val modules = pages.pages.filter(::accepts)
        // Keys take the form "module path:name", so an `app` in src/api.py becomes
        // "src/api.py:app". Instances with the same name in different modules stay distinct, and
        // the set drops duplicates.
        val routeOwners =
            modules
                .flatMap { module ->
                    val matches = AstHelper.findClasses(
                        module,
                        AppDetector.detect(module),
                        frameworkNames,
                        ownerTypeNames,
                    )
                    matches.keys.map { "${module.source.path}:$it" }
                }
                .toSet()

        for (module in modules) {
            // `descendants` reaches nested calls too, so routes added inside functions are found.
            val callNodes = module.tree.root.descendants().filter { it.isCall }
            val calls =
                callNodes
                    .mapNotNull(module::toCallSite)
                    .filter { it.isAddRoute }

            for (call in calls) {
                // Only routes added on a known App/API instance count.
                val resolved = call.receiver?.let { ImportResolver.resolveImport(pages, module, it) }
                // This key must use the same format as the ones in `routeOwners`, or the check
                // below never matches.
                val ownerKey = resolved?.let { (ownerModule, ownerName) ->
                    "${ownerModule.source.path}:$ownerName"
                }
                // A call is skipped without a diagnostic when it has no receiver, when the
                // receiver can't be resolved, or when it resolves to something that isn't a known
                // instance.
                if (ownerKey == null || ownerKey !in routeOwners) continue

                // The path may be given at position 0 or by the `uri_template` keyword.
                val path = AstHelper.stringValue(
                    module,
                    AstHelper.argumentNode(module, call, 0, "uri_template"),
                )
                val resourceArg = AstHelper.argumentNode(module, call, 1, "resource")
                val resource = resourceArg?.let { AstHelper.resolveResource(pages, module, it) }
                val suffixArg = module.findKeywordArgument(call, "suffix")
                // A literal suffix "v2" becomes "_v2" for the responder lookups, and no suffix
                // gives "". A suffix that isn't a literal makes `continue` drop the whole route
                // with no diagnostic.
                val suffix =
                    when {
                        suffixArg == null -> ""
                        else -> "_${AstHelper.stringValue(module, suffixArg) ?: continue}"
                    }

                if (path == null || resource == null) {
                    builder.addDiagnostic(
                        module,
                        call.node,
                        "UNRESOLVED_ROUTE",
                        "Falcon route path is not a literal, or its resource class is not declared in this folder; omitted.",
                    )
                    continue
                }

                val (resourceModule, owner) = resource
                val buildPath: (String) -> PythonPath? = { raw -> raw.toPythonPath() }

                // An `on_websocket` responder is emitted as a socket, alongside any HTTP responders.
                val wsCandidates =
                    AstHelper.responders(
                        resourceModule,
                        owner,
                        "on_",
                        suffix,
                        setOf("websocket"),
                    )
                if (wsCandidates.isNotEmpty()) {
                    // A socket is emitted only when an `on_websocket` responder matched for this
                    // suffix.
                    builder.addSockets(module, call.node, listOf(""), path, buildPath, resource)
                }

                // This lookup passes no name set, unlike the websocket lookup above.
                val candidates = AstHelper.responders(resourceModule, owner, "on_", suffix)
                if (candidates.isNotEmpty()) {
                    builder.addEndpoints(
                        module,
                        call.node,
                        candidates.map { it.first },
                        listOf(""),
                        path,
                        buildPath,
                        resource,
                    )
                } else if (AstHelper.responders(resourceModule, owner, "on_", suffix, setOf("websocket")).isEmpty()) {
                    // Reached only when neither HTTP nor websocket responders exist, so a
                    // socket-only resource gets no diagnostic.
                    builder.addDiagnostic(
                        module,
                        call.node,
                        "UNRESOLVED_METHOD",
                        "Falcon resource declares no responder (on_get, on_post…) of its own; omitted.",
                    )
                }
            }
        }
        return builder.toScan()
    }

    /**
     * Any call with this name matches here, since the receiver is checked later in `scan`.
     */
    private val CallSite.isAddRoute: Boolean get() = name == "add_route"

    private fun String.toPythonPath(): PythonPath? = RoutePathParser.parseWithSyntax(this, false)

    private companion object {
        // Only instances of these types count as route owners.
        val ownerTypeNames: Set<String> = setOf("App", "API")
        val frameworkNames: Set<String> = setOf("falcon")

        private val SyntaxNode.isCall: Boolean
            get() = type == "call"
    }
}
