package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.language.python.PythonMounts
import com.altatix.apidoc.language.python.PythonPath

/**
 * Python Litestar scanner. Collects endpoints declared with `@get`/`@post`/... decorators on plain
 * functions and Controller methods, literal app and controller paths, app/router roots, router and
 * controller mounts, `route_handlers=[...]` imported handlers, and websocket route handlers. It
 * deliberately omits DI, middleware, and response-schema inference into explicit warnings.
 */
class LitestarScanner : ApiScanner {
    override val framework: String = "litestar"

    override fun accepts(source: SourceContext): Boolean =
        source.source.path.endsWith(".py") && AppDetector.importsFramework(source, frameworkModules)

    override fun scan(pages: PageIndex): ApiScan {
        val result = ScanResultBuilder(
            framework,
            listOf("Guards, middleware, dependencies and response schemas are not resolved"),
        )
        val modules = pages.pages.filter { accepts(it) }
        val matchers = modules.associateWith { AppDetector.detect(it) }
        /** App roots, each with an empty prefix. */
        val mountMap = mutableMapOf<String, String>()
        /** Handlers listed by apps and routers, and handlers registered on an app. */
        val registerEdges = mutableListOf<PythonMounts.Edge>()
        for (module in modules) {
            /** Names bound to Litestar apps in this module; their `register` calls mount handlers. */
            val roots = LinkedHashSet<String>()
            for (call in module.tree.root.descendants().filter { it.type == "call" }
                .mapNotNull { module.toCallSite(it) }) {
                val function = call.node.field("function")
                val isApp = isFrameworkName(module, matchers, function, setOf("Litestar"))
                // Checked only when not an app, so one call is never both.
                val isRouter = !isApp && isFrameworkName(module, matchers, function, setOf("Router"))
                if (!isApp && !isRouter) continue
                val ownerId = nodeId(module, call.node)
                if (isApp) {
                    // Only apps are roots with an empty prefix. Routers contribute their prefix
                    // through their outgoing edges.
                    mountMap[ownerId] = ""
                    val left = call.node.parent?.takeIf { it.type == "assignment" }?.field("left")
                    left?.let { module.textOf(it) }?.let { roots.add(it) }
                }
                val prefix = if (isApp) "" else
                    AstHelper.stringValue(module, AstHelper.argumentNode(module, call, 0, "path"))
                // Litestar takes route_handlers first positionally or by keyword. Router's first
                // positional argument is path, so there it is read by keyword only.
                val routeHandlers = (if (isApp) AstHelper.argumentNode(module, call, 0, "route_handlers")
                else findKeywordArgument(module, call, "route_handlers"))
                // A non-literal handler list adds no edges and no diagnostic. Its handlers later
                // fall back to unmounted paths.
                if (routeHandlers == null || (routeHandlers.type != "list" && routeHandlers.type != "tuple")) continue
                for (child in routeHandlers.children) {
                    val definitionId = resolveHandler(pages, module, child) ?: continue
                    registerEdges += PythonMounts.Edge(ownerId, definitionId, prefix)
                }
            }
            for (call in module.tree.root.descendants().filter { it.type == "call" }
                .mapNotNull { module.toCallSite(it) }) {
                if (call.name != "register") continue
                if (call.receiver !in roots) continue
                val handler = call.arguments.firstOrNull() ?: continue
                val resolved = resolveHandler(pages, module, handler) ?: continue
                // Built in the same "path:name" form as nodeId for a module-level assignment, so
                // app.register(...) edges join the app's node.
                registerEdges += PythonMounts.Edge("${module.source.path}:${call.receiver}", resolved, "")
            }
        }
        val mounts = PythonMounts(mountMap, registerEdges)

        for (module in modules) {
            for (decorated in module.tree.root.descendants().filter { it.type == "decorated_definition" }) {
                val definition = decorated.field("definition") ?: continue
                for (decorator in decorated.children.filter { it.type == "decorator" }) {
                    val expression = decorator.children.firstOrNull() ?: continue
                    val decoratorCall = expression.takeIf { it.type == "call" }?.let { module.toCallSite(it) }
                    val function = decoratorCall?.node?.field("function") ?: expression
                    val method = handlerDecorators.firstOrNull { name ->
                        isFrameworkName(module, matchers, function, setOf(name))
                    } ?: continue
                    val pathNode = decoratorCall?.let { AstHelper.argumentNode(module, it, 0, "path") }
                    // A bare @get or @get() with no path maps to "/". A non-literal path gives
                    // null and is reported below.
                    val paths = if (pathNode == null) listOf("/") else AstHelper.stringLiterals(module, pathNode)
                    // A method of a Controller sits in the class body, two levels below the class.
                    val classNode = decorated.parent?.parent?.takeIf { it.type == "class_definition" }
                    val controllerPathNode = classNode?.let { AstHelper.classAttribute(module, it, "path") }
                    val controllerPath =
                        when {
                            classNode == null -> null
                            // A Controller without a path attribute mounts at "/".
                            controllerPathNode == null -> "/"
                            else -> AstHelper.stringValue(module, controllerPathNode)
                        }
                    // Reported once per decorator; other decorators on the same definition are
                    // still examined.
                    if (paths == null || (classNode != null && controllerPath == null)) {
                        result.addDiagnostic(
                            module, decorator, "UNRESOLVED_ROUTE",
                            "Litestar handler or controller path is not a literal; omitted.",
                        )
                        continue
                    }
                    // Controller methods are mounted by their class name and plain functions by
                    // their own name. This matches the "path:name" ids that resolveHandler builds
                    // for imported route_handlers.
                    val handlerId = "${module.source.path}:${module.textOf((classNode ?: definition).field("name")!!)}"
                    // True when no app or router lists handlerId. The path is then emitted once
                    // under an empty prefix, with a note that it is relative to wherever it is
                    // registered.
                    val unlisted = !mounts.isMounted(handlerId)
                    val prefixes = if (unlisted) listOf("") else mounts.resolveMounts(handlerId)
                    val notes =
                        if (!unlisted) emptyList() else listOf(
                            "Handler ${module.textOf(definition.field("name")!!)} is not listed by an app or router in this folder; its path is relative to where it is registered",
                        )
                    for (path in paths) {
                        // controllerPath is null for plain functions, so only the handler path is
                        // joined.
                        val full = joinPath(listOfNotNull(controllerPath, path))
                        when (method) {
                            "websocket", "websocket_listener" -> result.addSockets(
                                module, decorator, prefixes, full, ::toPythonPath, module to definition,
                            )

                            "route" -> {
                                val methods = decoratorCall?.let { findKeywordArgument(module, it, "http_method") }
                                    ?.let { parseHttpMethods(module, it) }
                                // Also catches an empty http_method list. The diagnostic repeats
                                // for each path of the handler.
                                if (methods.isNullOrEmpty()) {
                                    result.addDiagnostic(
                                        module, decorator, "UNRESOLVED_METHOD",
                                        "Litestar route's http_method is not literal; omitted.",
                                    )
                                    continue
                                }
                                result.addEndpoints(
                                    module, decorator, methods, prefixes, full, ::toPythonPath, module to definition,
                                    notes,
                                )
                            }

                            else -> result.addEndpoints(
                                module, decorator, listOf(method), prefixes, full, ::toPythonPath,
                                module to definition, notes,
                            )
                        }
                    }
                }
            }
        }
        return result.toScan()
    }

    /**
     * Resolve a `route_handlers` list element to its canonical definition id. Names resolve through
     * the module's imports; an inline call is identified by its position.
     */
    private fun resolveHandler(pages: PageIndex, module: SourceContext, node: SyntaxNode): String? = when (node.type) {
        "identifier", "attribute" -> {
            // Names that cannot be traced through imports are dropped, so the handler is not
            // mounted.
            val (target, name) = ImportResolver.resolveImport(pages, module, module.textOf(node))
                ?: return null
            "${target.source.path}:$name"
        }

        "call" -> "${module.source.path}@${node.startLine}"
        else -> null
    }

    /**
     * Literal symbolic `http_method` values: a string, HttpMethod member, or a list/tuple of them;
     * null when any of them is not a known literal method.
     */
    private fun parseHttpMethods(module: SourceContext, node: SyntaxNode): List<String>? {
        val candidates =
            if (node.type == "list" || node.type == "tuple") node.children.filter { !it.isExtra } else listOf(node)
        return candidates.map { item ->
            val value = AstHelper.stringValue(module, item)
                ?: item.takeIf { it.type == "attribute" }?.field("attribute")?.let(module::textOf)
            // Any item that is not a known method rejects the whole value. For example, ["get",
            // HttpMethod.POST] gives ["GET", "POST"].
            value?.uppercase()?.takeIf { it.lowercase() in HttpPaths.httpMethods } ?: return null
        }
    }

    /**
     * "/users/" becomes "/users"; "/" trims to "" and is restored as "/".
     */
    private fun toPythonPath(path: String): PythonPath? =
        RoutePathParser.parseWithSyntax(path.trimEnd('/').ifEmpty { "/" }, false)

    /** Whether [node] names one of [names] exported by the framework modules. */
    private fun isFrameworkName(
        module: SourceContext,
        matchers: Map<SourceContext, AppDetector>,
        node: SyntaxNode?,
        names: Set<String>,
    ): Boolean {
        val text = node?.let { module.textOf(it) } ?: return false
        // Every module passed here came from the same accepts filter that built matchers, so
        // getValue finds it.
        return matchers.getValue(module).matches(text, frameworkModules, names)
    }

    /** Id of an app or router call: the module-level name it is assigned to, else its position. */
    private fun nodeId(module: SourceContext, node: SyntaxNode): String {
        val left = node.parent
            ?.takeIf { it.type == "assignment" && it.parent?.parent === module.tree.root && it.field("right") === node }
            ?.field("left")
        return if (left != null) "${module.source.path}:${module.textOf(left)}"
        else "${module.source.path}@${node.startLine}"
    }

    private companion object {
        val frameworkModules: Set<String> = setOf("litestar")
        val handlerDecorators: List<String> =
            listOf("get", "post", "put", "patch", "delete", "head", "route", "websocket", "websocket_listener")
    }
}
