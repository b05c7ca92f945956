/*
 * Scans each accepted Python page for calls that supply a Tornado handler list and resolves that
 * list to a literal list or tuple. Each route entry then becomes endpoints, WebSocket routes or
 * diagnostics on one shared ScanResultBuilder. Names are resolved through a local assignment first
 * and otherwise through imports. Each resolved list node is remembered so that a list reached from
 * several calls is processed once. Path regexes go through PathPatternParser, which uses the
 * handler method's argument names for unnamed groups.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.language.python.PythonPath

/**
 * Finds Tornado endpoints: each `(pattern, Handler)` tuple or `url(...)`/`URLSpec(...)`
 * call in a handler list that is passed to `Application(...)`, to `super().__init__(...)`
 * inside an `Application` subclass, or to `add_handlers` on a known application.
 * Handler class inheritance is not resolved: only HTTP methods the handler declares
 * itself are reported.
 */
class TornadoScanner : ApiScanner {
    override val framework = "tornado"
    private val frameworkNames = setOf("tornado")

    override fun accepts(module: SourceContext): Boolean =
        module.source.path.endsWith(".py") &&
            AppDetector.importsFramework(module, frameworkNames)

    override fun scan(pageIndex: PageIndex): ApiScan {
        val builder = ScanResultBuilder(
            framework,
            notes = listOf(
                "Handler inheritance, decorators and response schemas are not resolved",
            ),
        )

        // Keyed by the resolved list node itself, so a module-level list passed from several
        // places yields its routes only once.
        val seenHandlerLists = HashSet<SyntaxNode>()

        for (module in pageIndex.pages.filter { accepts(it) }) {
            val app = AppDetector.detect(module)

            // Class definitions whose bases match Tornado's Application; a super().__init__ call
            // counts only when it is nested inside one of these.
            val applicationClasses = module.tree.root().descendants()
                .filter { it.isApplicationClass(module, app) }
                .toSet()
            // add_handlers is accepted only when its receiver text equals one of these keys.
            val applicationNames = AstHelper.findClasses(module, app, frameworkNames, setOf("Application"))
                .keys
            module.tree.root().descendants()
                .filter { it.type == "call" }
                .mapNotNull(module::toCallSite)
                .forEach { call ->
                    val callee = call.node.childByFieldName("function")?.let { module.textOf(it) } ?: return@forEach
                    val handlerList: SyntaxNode = when {
                        app.matches(callee, frameworkNames, setOf("Application")) ->
                            AstHelper.argumentNode(module, call, 0, "handlers")

                        call.name == "__init__" &&
                            call.receiver == "super()" &&
                            call.node.ancestors().any { it in applicationClasses } ->
                            AstHelper.argumentNode(module, call, 0, "handlers")

                        // add_handlers takes a host pattern first and the handler list second, so
                        // argument 1 is read positionally.
                        call.name == "add_handlers" &&
                            call.receiver in applicationNames ->
                            call.arguments.getOrNull(1)

                        else -> null
                    } ?: return@forEach
                    // The returned module can differ from the current one when the list is
                    // imported, and routes are then read against that module's source.
                    val (handlerModule, listValue) =
                        resolveHandler(pageIndex, module, handlerList) ?: return@forEach
                    if (!seenHandlerLists.add(listValue)) return@forEach
                    // Only tuple and call items are treated as routes; other item types in the
                    // list are skipped.
                    listValue.namedChildren()
                        .filter { it.type == "tuple" || it.type == "call" }
                        .forEach { addRoute(builder, pageIndex, handlerModule, it) }
                }
        }

        return builder.toScan()
    }

    private fun SyntaxNode.isApplicationClass(module: SourceContext, app: AppDetector): Boolean =
        type == "class_definition" &&
            AstHelper.baseNames(module, this).any { app.matches(it, frameworkNames, setOf("Application")) }

    /**
     * Resolves a handler list given inline, as a list or tuple assigned to the name in the
     * enclosing function, or as a module-level list or tuple assignment the name resolves to.
     */
    private fun resolveHandler(
        pageIndex: PageIndex,
        module: SourceContext,
        value: SyntaxNode,
    ): Pair<SourceContext, SyntaxNode>? {
        if (value.type == "list" || value.type == "tuple") return module to value
        if (value.type != "identifier" && value.type != "attribute") return null
        val name = module.textOf(value)
        // Takes the first assignment to the same text anywhere inside the nearest enclosing
        // function, including nested blocks; outside any function this is null.
        val localValue = value.ancestors()
            .firstOrNull { it.type == "function_definition" }
            ?.descendants()
            ?.firstOrNull { node ->
                node.type == "assignment" &&
                    node.childByFieldName("left")?.let { module.textOf(it) } == name
            }
            ?.childByFieldName("right")
        // A local assignment wins over imports, so if it is not a list or tuple the lookup ends
        // with null instead of trying module scope.
        if (localValue != null) {
            return (module to localValue).takeIf { localValue.type == "list" || localValue.type == "tuple" }
        }
        // Falls back to the module the name resolves to and matches its top-level assignments by
        // the resolved name.
        val (sourceModule, sourceName) = ImportResolver.resolveImport(pageIndex, module, name) ?: return null
        // Only module-level statements are searched; each assignment sits in an expression_statement.
        val assignedValue = sourceModule.tree.root().namedChildren()
            .map(AstHelper::unwrapStatement)
            .firstOrNull { node ->
                node.type == "assignment" &&
                    node.childByFieldName("left")?.let { sourceModule.textOf(it) } == sourceName
            }
            ?.childByFieldName("right")
            ?: return null
        return (sourceModule to assignedValue).takeIf { assignedValue.type == "list" || assignedValue.type == "tuple" }
    }

    private fun addRoute(
        builder: ScanResultBuilder,
        pageIndex: PageIndex,
        module: SourceContext,
        route: SyntaxNode,
    ) {
        // A tuple supplies its elements in order, skipping extra nodes. A url() or URLSpec() call
        // supplies only positional arguments, so keyword arguments never shift the pattern or
        // handler index.
        val routeArguments = if (route.type == "tuple") {
            route.namedChildren().filter { !it.isExtra }
        } else {
            val call = module.toCallSite(route) ?: return
            if (call.name !in setOf("url", "URLSpec")) return
            call.arguments.filter { it.type != "keyword_argument" }
        }
        val literalPath = AstHelper.stringValue(module, routeArguments.getOrNull(0))
        val handlerRef = routeArguments.getOrNull(1)?.let {
            AstHelper.resolveResource(pageIndex, module, it)
        }
        if (literalPath == null || handlerRef == null) {
            return builder.addDiagnostic(
                module,
                route,
                code = "UNRESOLVED_HANDLER",
                message = "Tornado pattern is not a literal, or its handler class" +
                            " is not declared in this folder; omitted.",
            )
        }
        val (handlerModule, handler) = handlerRef

        // Compares only the last dotted segment, so both WebSocketHandler and
        // websocket.WebSocketHandler match; a base inherited further up is not followed.
        val isWebSocket = AstHelper.baseNames(handlerModule, handler)
            .any { it.substringAfterLast('.') == "WebSocketHandler" }
        val candidateMethods = AstHelper.classMethodEntries(handlerModule, handler)

        // Positional path group names come from `open` on a WebSocket handler,
        // otherwise from the first declared HTTP method.
        val openMethod = AstHelper.handlerMethods(handlerModule, handler)
            .firstOrNull { it.first == "open" }?.second
        // Suppose argumentNames yields ["user_id"] for the chosen method. The pattern
        // "/users/([0-9]+)" then renders "/users/{user_id}" with an integer schema.
        val groupNameMethod = openMethod?.takeIf { isWebSocket } ?: candidateMethods.firstOrNull()?.second
        val groupNames = groupNameMethod?.let { AstHelper.argumentNames(handlerModule, it) }
            ?: emptyList()
        // The builder receives a converter rather than a parsed path, so it decides when and for
        // which base path the pattern is parsed.
        val toPath: (String) -> PythonPath? = { PathPatternParser.parseUrlPattern(it, groupNames) }
        when {
            // WebSocket handlers are reported as sockets whatever HTTP methods they declare, so
            // the no-method diagnostic below never applies to them.
            isWebSocket -> builder.addSockets(
                module, route, basePaths = listOf(""), literalPath, toPath,
                handlerRef = handlerRef,
            )

            candidateMethods.isEmpty() -> builder.addDiagnostic(
                module,
                route,
                code = "UNRESOLVED_METHOD",
                message = "Tornado handler answers no HTTP method it declares itself" +
                            " (an inherited one is not read); omitted.",
            )

            else -> builder.addEndpoints(
                module, route, candidateMethods.map { it.first }, basePaths = listOf(""),
                literalPath, toPath, handlerRef = handlerRef,
            )
        }
    }
}
