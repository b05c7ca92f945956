/*
 * Finds HTTP routes registered through Ktor in Kotlin sources and turns each one into an endpoint
 * record with its path, parameters, request and response schemas, and review notes. accepts picks
 * the files to scan, and scan hands each accepted page to scanRoutes, which walks the syntax tree.
 * scanRoutes collects parameter names typed as Route and the string constants, then handles each
 * HTTP-method call that passes the receiver and routing checks. It builds the path from the
 * enclosing route(...) calls, reads query, header and cookie lookups, infers the body type from
 * receive/body calls and takes status and schema from a single 2xx respond call. When a path
 * cannot be resolved or is not supported, the scanner records a diagnostic instead of an endpoint.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.schema.PropertyNaming
import apidoc.scan.SyntaxNode

/**
 * Scanner for the "ktor" framework, with no mutable state; the only field is the fixed set
 * collectionBuilderNames.
 */
class KtorRouteScanner : ApiScanner {
    override val framework = "ktor"

    /**
     * Both conditions must hold: the path ends in .kt and at least one import header's text starts
     * with "import io.ktor.". any() stops at the first such import.
     */
    override fun accepts(context: SourceContext): Boolean =
        context.source.path.endsWith(".kt") &&
            context.tree.root().descendants().any {
                it.isImportHeader() &&
                    context.textOf(it).startsWith("import io.ktor.")
            }

    /**
     * The same accepts check is passed to scanPages as its predicate, and each page it accepts is
     * handled by scanRoutes.
     */
    override fun scan(pages: PageIndex): ApiScan =
        pages.scanPages(predicate = this::accepts) { context -> scanRoutes(context, pages) }

    /**
     * Returns one endpoint per HTTP-method call it can resolve, plus one diagnostic per call it
     * omits, in tree order.
     */
    private fun scanRoutes(context: SourceContext, pages: PageIndex): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        // The regex must match the whole parameter text, so "api: Route" gives "api" but "api:
        // Route?" or a parameter with a default value is not matched. "this" is always added so
        // that this.get(...) qualifies.
        val routeVars = context.tree.root().descendants()
            .filter { it.isParameterNode() }
            .mapNotNull { context.extractRouteReceiver(it) }
            .toSet() + "this"
        // Gathered once per file and passed to evaluateExpression, so path arguments that name a
        // constant can still resolve to text.
        val constants = StringConstants.collectConstants(context)
        // Skip calls whose parent node is itself a call site.
        val calls = context.tree.root().descendants().mapNotNull { context.toCallSite(it) }
            .filter { call ->
                call.node.parent()?.let { context.toCallSite(it) }?.node != call.node.parent()
            }
            .toList()
        // Only calls named in HttpPaths.httpMethods become endpoint candidates; the other calls
        // are used later only as enclosing or inner calls.
        for (call in calls.filter { it.name in HttpPaths.httpMethods }) {
            val node = call.node
            // Starts at the call itself and goes outward, so the list is ordered innermost first.
            val enclosingCalls = node.selfAndAncestors()
                .mapNotNull { context.toCallSite(it) }
                .toList()
            // Also true inside any enclosing function whose receiver text, the child just before a
            // ".", is exactly "Route", as in fun Route.users().
            val insideRouting =
                enclosingCalls.any { it.name in setOf("routing", "route") } ||
                    node.selfAndAncestors().any { enclosing ->
                        // tree-sitter-kotlin 0.3.8 has no `receiver` field: the receiver type is the child before the `.`.
                        enclosing.type == "function_declaration" &&
                            enclosing.childNodes.zipWithNext().any { (receiver, dot) -> dot.type == "." && context.textOf(receiver) == "Route" }
                    }
            // && binds tighter than ||. A call on a receiver must use a Route-typed parameter name
            // or "this". An unqualified call needs a routing/route call or a Route-receiver
            // function around it.
            if (call.receiver != null && call.receiver !in routeVars || call.receiver == null && !insideRouting) continue

            // Route calls enclosing the method call are used, outermost first, as
            // prefixes ahead of the call's own segment.
            val prefixCalls = enclosingCalls.filter { it.name == "route" }.asReversed()
            // An entry is null when that route(...) has no first argument or the argument cannot
            // be evaluated.
            val prefixes =
                prefixCalls.map { nested ->
                    nested.arguments.firstOrNull()
                        ?.let { context.unwrapValueArgument(it) }
                        ?.let { context.evaluateExpression(it, constants) }
                }
            // Falls back to "" only when the call has no arguments at all. An argument that exists
            // but does not evaluate leaves the segment null.
            val segment =
                call.arguments.firstOrNull()
                    ?.let { context.unwrapValueArgument(it) }
                    ?.let { context.evaluateExpression(it, constants) }
                    ?: "".takeIf { call.arguments.isEmpty() }
            // A route call with anything other than exactly one argument, such as a path plus a
            // method selector, also sends the call to this diagnostic, even when every path part
            // resolved.
            if (prefixes.any { it == null } || segment == null || prefixCalls.any { it.arguments.size != 1 }) {
                diagnostics +=
                    ApiDiagnostic(
                        "DYNAMIC_ROUTE",
                        "Ktor route has an unresolved path or method selector; omitted.",
                        context.evidenceOf(node),
                    )
                continue
            }

            // Prefixes are joined outermost first and the call's own segment comes last. For
            // example, route("/api") { route("users") { get("{id}") } } joins "/api", "users" and
            // "{id}" in that order.
            val path = joinPath((prefixes.filterNotNull() + segment))
            // Paths that HttpPaths.isValidPath rejects are reported and skipped, so no endpoint
            // with such a path is emitted.
            if (!HttpPaths.isValidPath(path)) {
                diagnostics +=
                    ApiDiagnostic(
                        "UNSUPPORTED_PATH",
                        "Optional, wildcard or constrained Ktor path requires review: $path",
                        context.evidenceOf(node),
                    )
                continue
            }
            // Each path-parameter match becomes a required string parameter named after the
            // regex's first group.
            val parameters =
                HttpPaths.pathParamRegex.findAll(path)
                    .pathParameter()
                    .toMutableList()
            // The receiver text must equal one of the listed forms exactly, so an alias such as
            // val q = call.request.queryParameters is not recognised. The key must be the suffix's
            // only child and a string literal; variable keys are ignored.
            for (access in node.descendants().filter { it.isIndexingExpression() }) {
                val target = access.receiver()?.let(context::textOf).orEmpty()
                val location =
                    when (target) {
                        "call.request.queryParameters", "call.queryParameters" -> "query"
                        "call.request.headers" -> "header"
                        "call.request.cookies" -> "cookie"
                        else -> null
                    }
                val name =
                    access.child("indexing_suffix")
                        ?.children?.singleOrNull()
                        ?.let(context::stringLiteralValue)
                // These lookups are optional string parameters. Repeated reads of the same name
                // are merged by the distinctBy on location and name when the endpoint is built.
                if (location != null && name != null) {
                    parameters +=
                        ApiParameter(
                            name = name,
                            location = location,
                            required = false,
                            schema = mapOf("type" to "string"),
                        )
                }
            }

            // drop(1) skips the first node of the walk, so the HTTP-method call itself is not
            // counted among the inner calls.
            val innerCalls =
                node.descendants().drop(1)
                    .mapNotNull { context.toCallSite(it) }
                    .toList()
            val bodyCalls =
                innerCalls.filter {
                    it.receiver == "call" &&
                        it.name in setOf("receive", "body")
                }
            // Uses the type argument of receive<T>(), or else a single argument such as
            // User::class.java reduced to a plain identifier. For example, receive<User>() and
            // receive(User::class.java) both give "User" and merge into one. Two different types
            // give null.
            val bodyType =
                bodyCalls
                    .mapNotNull { receive ->
                        receive.node.child("call_suffix")
                            ?.child("type_arguments")
                            ?.children?.singleOrNull()
                            ?.let(context::textOf)
                            ?: receive.arguments.singleOrNull()
                                ?.let { context.unwrapValueArgument(it) }
                                ?.let(context::textOf)
                                ?.removeSuffix("::class.java")
                                ?.takeIf { it.matches(Regex("[A-Za-z_]\\w*")) }
                    }
                    .distinct()
                    .singleOrNull()
            val requestSchema = bodyType?.let { pages.summarize(it, context.source.path) }

            val responseCalls =
                innerCalls
                    .filter {
                        it.receiver == "call" &&
                            it.name in setOf("respond", "respondText", "json")
                    }
            // Each respond call is paired with its status and only 2xx statuses are kept. Calls
            // with the same status collapse to the first one, but two different 2xx statuses, such
            // as 200 and 201, make the result null.
            val response =
                responseCalls
                    .map { it to resolveStatusCode(context, it) }
                    .filter { it.second.startsWith("2") }
                    .distinctBy { it.second }
                    .singleOrNull()
            val status = response?.second
            val responseCall = response?.first
            // No schema is derived for status 204. An explicit respond<T> type projection wins
            // over the value argument, and the value is the last argument that is not an
            // HttpStatusCode.
            val schema =
                responseCall
                    ?.takeIf { status != "204" }
                    ?.let { respond ->
                        val explicit =
                            respond.node.child("call_suffix")
                                ?.child("type_arguments")
                                ?.children?.firstOrNull { it.type == "type_projection" }
                                ?.let(context::textOf)
                        val value =
                            respond.arguments.filterNot {
                                context.isHttpStatusArgument(context.unwrapValueArgument(it))
                            }
                                .lastOrNull()
                                ?.let { context.unwrapValueArgument(it) }
                        when {
                            explicit != null ->
                                pages.summarize(explicit, context.source.path)
                            value == null -> null
                            // respondText is given a string schema without inspecting its
                            // argument; other values go through resolveTypeName with the route
                            // call as scope.
                            respond.name == "respondText" -> mapOf("type" to "string")
                            else ->
                                context.resolveTypeName(value, node, 0)
                                    ?.let { pages.summarize(it, context.source.path) }
                        }
                    }

            // The first two notes and the last note are always present; the others depend on what
            // was left unresolved.
            val reviewNotes =
                buildList {
                    add("Authentication and middleware are not resolved")
                    add("Error replies and handlers need review")
                    if (status == null) add("Response status is unresolved")
                    if (schema == null && status != "204") add("Response schema is unresolved")
                    // Counts receive/body calls on any receiver, whereas bodyCalls accepted only
                    // the "call" receiver, so a receive on another receiver also adds this note.
                    if (innerCalls.any { it.name in setOf("receive", "body") } && requestSchema == null) {
                        add("Request body schema is unresolved")
                    }
                    // Any if or for around the route call marks registration as
                    // conditional.
                    if (node.selfAndAncestors().any { it.type in setOf("if_expression", "for_statement") }) {
                        add("Route registration is conditional")
                    }
                    add("Route extension functions and caller prefixes are not resolved")
                }

            // The id combines the source path, line number, method name and path, which keeps it
            // apart for the same path registered at different lines.
            endpoints +=
                ApiEndpoint(
                    id = "${context.source.path}:${node.lineNumber()}:${call.name}:$path",
                    method = call.name.uppercase(),
                    path = path,
                    framework = framework,
                    source = context.evidenceOf(node),
                    parameters = parameters.distinctBy { it.location to it.name },
                    requestSchema = requestSchema,
                    responseSchema = schema,
                    status = status,
                    unresolved = reviewNotes,
                    responseMediaType = if (responseCall?.name == "respondText") "text/plain" else "application/json",
                    requestRequired = if (requestSchema != null) true else null,
                    context = context.textOf(node),
                )
        }
        // Diagnostics are returned alongside the endpoints so that omitted routes stay visible.
        return ApiScan(endpoints, diagnostics)
    }
    private fun SyntaxNode.isParameterNode(): Boolean = type == "parameter"

    /**
     * For example, "parent: Route" yields "parent"; any other text yields null.
     */
    private fun SourceContext.extractRouteReceiver(parameter: SyntaxNode): String? = Regex("""^(\w+)\s*:\s*Route$""").matchEntire(textOf(parameter))?.groupValues?.get(1)

    /**
     * Path parameters are always required and typed as strings, since the route text carries no
     * type.
     */
    private fun Sequence<MatchResult>.pathParameter(): Sequence<ApiParameter> =
        map {
            ApiParameter(name = it.groupValues[1], location = "path", required = true, schema = mapOf("type" to "string"))
        }

    /**
     * The first argument whose text starts with HttpStatusCode decides the status; with no such
     * argument the status is "200".
     */
    private fun resolveStatusCode(
        context: SourceContext,
        call: CallSite,
    ): String {
        val value =
            call.arguments.firstNotNullOfOrNull { argument ->
                context.unwrapValueArgument(argument)
                    .takeIf { context.isHttpStatusArgument(it) }
            } ?: return "200"
        val text = context.textOf(value)
        // Handles the constructor form, such as HttpStatusCode(201, "Made") giving "201".
        Regex("""HttpStatusCode\s*\(\s*(\d{3})""").find(text)?.groupValues?.get(1)?.let { return it }
        // For a named constant such as HttpStatusCode.Created, the text after the last dot is
        // converted with UPPER_SNAKE_CASE and looked up in AnnotationSites.statusCodes. A name
        // that is not found gives "unknown", which is not a 2xx status.
        return AnnotationSites.statusCodes[PropertyNaming.UPPER_SNAKE_CASE.apply(text.substringAfterLast('.'))] ?: "unknown"
    }

    /**
     * The check is textual, so anything whose trimmed text begins with HttpStatusCode counts.
     */
    private fun SourceContext.isHttpStatusArgument(node: SyntaxNode): Boolean = textOf(node).trim().startsWith("HttpStatusCode")

    // Infers a Kotlin type name for a response value expression, following at most six levels.
    private fun SourceContext.resolveTypeName(
        valueNode: SyntaxNode,
        scope: SyntaxNode,
        depth: Int,
    ): String? {
        // Depths 0 through 6 are examined; a deeper chain of identifiers or wrappers gives up with
        // null.
        if (depth > 6) return null
        // Any node that stringLiteralValue can read, including a string template, is typed String
        // before the node type is checked.
        if (stringLiteralValue(valueNode) != null) return "String"
        return when (valueNode.type) {
            "boolean_literal" -> "Boolean"
            "integer_literal" -> "Int"
            "long_literal" -> "Long"
            "real_literal" -> "Double"
            "string_literal", "line_string_literal" -> "String"
            "parenthesized_expression" ->
                valueNode.children.firstOrNull { !it.isTrivia() }
                    ?.let { resolveTypeName(it, scope, depth + 1) }
            "simple_identifier" -> {
                val name = textOf(valueNode)
                // Declarations inside the route call are searched before the whole file, so a
                // local property shadows a same-named one elsewhere. The first property
                // declaration whose name matches is used.
                val declaration =
                    (scope.descendants() + tree.root().descendants())
                        .filter { it.isPropertyDeclaration() }
                        .firstOrNull {
                            it.child("variable_declaration")
                                ?.child("simple_identifier")
                                ?.let(this::textOf) == name
                        }
                        ?: return null
                // An explicit user or nullable type annotation is used as written. Otherwise the
                // last meaningful child, normally the initializer, is resolved one level deeper.
                declaration.child("variable_declaration")?.child("user_type", "nullable_type")?.let(this::textOf)
                    ?: declaration.children.asReversed()
                        .firstOrNull { child ->
                            !child.isTrivia() &&
                                child.type !in setOf("variable_declaration", "modifiers", "binding_pattern_kind")
                        }
                        ?.let { resolveTypeName(it, scope, depth + 1) }
            }
            else -> {
                // Any other node is typed only if it is a call.
                val construction = toCallSite(valueNode)
                when {
                    construction == null -> null
                    // The element type comes from the first argument and is always wrapped as
                    // List, even for setOf. For example, listOf(User()) gives "List<User>", and an
                    // empty listOf() gives null.
                    construction.name in collectionBuilderNames ->
                        construction.arguments.firstOrNull()
                            ?.let { resolveTypeName(unwrapValueArgument(it), scope, depth + 1) }
                            ?.let { "List<$it>" }
                    // For a call like user.copy(name = "x"), the receiver expression user is
                    // resolved instead, since copy keeps its receiver's type.
                    construction.name == "copy" && construction.receiver != null ->
                        valueNode.children.firstOrNull()
                            ?.children
                            ?.firstOrNull { !it.isTrivia() }
                            ?.let { resolveTypeName(it, scope, depth + 1) }
                    // An unqualified call whose name starts with an uppercase letter is taken as a
                    // constructor, so User(...) gives "User".
                    construction.receiver == null && construction.name.firstOrNull()?.isUpperCase() == true -> construction.name
                    else -> null
                }
            }
        }
    }

    /**
     * Calls with these names make resolveTypeName produce a List of the first element's type.
     */
    private val collectionBuilderNames =
        setOf("listOf", "setOf", "mutableListOf", "arrayListOf", "listOfNotNull", "mutableSetOf")

    private fun SyntaxNode.isIndexingExpression(): Boolean = type == "indexing_expression"

    private fun SyntaxNode.isPropertyDeclaration(): Boolean = type == "property_declaration"

    private fun SyntaxNode.isImportHeader(): Boolean = type == "import_header"
}
