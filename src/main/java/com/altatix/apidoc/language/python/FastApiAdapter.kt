/*
 * Builds API endpoint and websocket descriptions from Python sources that import fastapi, in three
 * passes over the accepted files. The first pass records every variable assigned from a FastAPI or
 * APIRouter call. The second records include_router calls that link a parent to a known router.
 * The third reads route decorators and resolves each route's full paths and inherited dependencies
 * by walking those mounts up to an app, then builds its parameters, body, response, status and
 * notes on what could not be resolved. Problems found along the way become diagnostics in the
 * returned ApiScan instead of aborting the scan.
 */
package com.altatix.apidoc.language.python

import com.altatix.apidoc.ApiDependency
import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiMount
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSocket
import apidoc.scan.SourceContext
import apidoc.scan.SyntaxNode
import apidoc.scan.ApiScanner
import apidoc.scan.AstHelper
import apidoc.scan.DependencyCollector
import apidoc.scan.HttpPaths
import apidoc.scan.ImportResolver
import apidoc.scan.PageIndex
import apidoc.scan.findKeywordArgument
import apidoc.scan.joinPath
import apidoc.scan.AppDetector
import apidoc.scan.unresolvedSchema

/**
 * Stateless scanner: all router and mount tables are local to each scan call.
 */
class FastApiAdapter : ApiScanner {
    override val framework = "fastapi"

    override fun accepts(context: SourceContext): Boolean {
        // Only .py files are considered, and only if some import statement mentions fastapi as a
        // whole word, so both "from fastapi import APIRouter" and "import fastapi" qualify.
        if (!context.source.path.endsWith(".py")) return false
        val fastApiImport = Regex("\\bfastapi\\b")
        return context.tree
            .rootNode
            .descendants()
            .filter { it.type == "import_from_statement" || it.type == "import_statement" }
            .any { fastApiImport.containsMatchIn(context.textOf(it)) }
    }

    override fun scan(context: PageIndex): ApiScan {
        val diagnostics = mutableListOf<ApiDiagnostic>()
        // Every later pass sees only these accepted files, so routers defined in other files are
        // found only when those files also import fastapi.
        val files = context.pages.filter { accepts(it) }

        // A router or app bound to a module-level name; prefix is "" when no prefix keyword is
        // given and null when the keyword exists but is not a resolvable string.
        data class Router(
            val source: SourceContext,
            val name: String,
            val prefix: String?,
            val app: Boolean,
            val dependencies: SyntaxNode?,
            val line: Int,
        ) {
            /**
             * Same "path:symbol" shape that resolveModuleKey produces, so imported names can be
             * looked up in routers.
             */
            val key: String get() = "${source.source.path}:$name"
        }

        // Ordered map keyed by Router.key; putIfAbsent below keeps the first assignment when a
        // file rebinds the same name.
        val routers = linkedMapOf<String, Router>()
        files.forEach { file ->
            val imports = AppDetector.detect(file)
            file.tree
                .rootNode
                .descendants()
                .filter { it.type == "assignment" && it.childByFieldName("left")?.type == "identifier" }
                .forEach { assignment ->
                    val rhs = assignment.childByFieldName("right") ?: return@forEach
                    // Only right-hand sides that are calls can create a router.
                    val call = file.toCallSite(rhs) ?: return@forEach
                    val callee = call.node.childByFieldName("function")?.let { file.textOf(it) } ?: return@forEach
                    // An imported name is accepted by its last segment when it comes from the
                    // fastapi package, e.g. "fastapi.routing.APIRouter" gives "APIRouter".
                    val qualified = imports.qualifiedNameOf(callee)
                    val localOrImported =
                        qualified
                            ?.takeIf { it.substringBefore('.') == "fastapi" }
                            ?.substringAfterLast('.')
                    // Fallback for calls whose name is FastAPI or APIRouter but whose import could
                    // not be qualified to fastapi.
                    val unresolvedLocal = call.name.takeIf { it in routerFactoryNames }
                    val constructor = localOrImported ?: unresolvedLocal
                    if (constructor !in routerFactoryNames) return@forEach
                    val prefix = findKeywordArgument(file, call, "prefix")
                    val router =
                        Router(
                            file,
                            file.textOf(assignment.childByFieldName("left")!!),
                            if (prefix == null) "" else AstHelper.stringValue(file, prefix),
                            constructor == "FastAPI",
                            findKeywordArgument(file, call, "dependencies"),
                            assignment.line,
                        )
                    routers.putIfAbsent(router.key, router)
                }
        }

        // One include_router call: parent and child are router keys, prefix follows the same
        // ""/null rule as Router.prefix.
        data class Mount(
            val parent: String,
            val child: String,
            val prefix: String?,
            val dependencies: SyntaxNode?,
            val source: SourceContext,
        )

        // Maps a name used in a file to "definingPath:symbol", following imports so a router
        // imported from another module resolves to where it was assigned.
        fun resolveModuleKey(
            file: SourceContext,
            name: String,
        ): String? = ImportResolver.resolveImport(context, file, name)?.let { (source, symbol) -> "${source.source.path}:$symbol" }

        // Each include_router call whose receiver and router argument both resolve becomes a
        // Mount; the parent key is not checked against routers here, only the child is.
        val mounts = files.flatMap { file ->
            file.tree
                .rootNode
                .descendants()
                .mapNotNull(file::toCallSite)
                .filter { it.name == "include_router" }
                .mapNotNull { call ->
                    val parent = call.receiver?.let { resolveModuleKey(file, it) } ?: return@mapNotNull null
                    // The router may be passed as the first positional argument or as router=.
                    val routerName = AstHelper.argumentNode(file, call, 0, "router")?.let { file.textOf(it) } ?: return@mapNotNull null
                    val imported = resolveModuleKey(file, routerName)
                    val prefix = findKeywordArgument(file, call, "prefix")
                    // Mounting a router that was not recorded in the first pass is reported and
                    // dropped, so its routes cannot inherit this prefix.
                    if (imported == null || imported !in routers) {
                        diagnostics +=
                            ApiDiagnostic(
                                "IMPORTED_ROUTER",
                                "Router $routerName could not be resolved from local imports; its endpoints may be missing.",
                                file.evidenceOf(call.node),
                            )
                        return@mapNotNull null
                    }
                    Mount(
                        parent,
                        imported,
                        if (prefix == null) "" else AstHelper.stringValue(file, prefix),
                        findKeywordArgument(file, call, "dependencies"),
                        file,
                    )
                }
                .toList()
        }

        // Full prefixes of a router through every chain of include_router mounts, stopping on cycles.
        fun routerPrefixes(
            moduleKey: String,
            seen: Set<String> = emptySet(),
        ): List<String> {
            // The seen set stops cycles and the size cap stops chains deeper than 32 routers; both
            // yield no prefixes.
            if (moduleKey in seen || seen.size >= 32) return emptyList()
            val router = routers[moduleKey] ?: return emptyList()
            // A router whose own prefix is unresolvable has no usable paths at all.
            val local = router.prefix ?: return emptyList()
            // An app is the root of every chain; its prefix is used as is.
            if (router.app) return listOf(local)
            // Mounts with an unresolvable prefix are skipped, and a parent that is not a known
            // router returns nothing, so only chains ending at an app produce prefixes.
            return mounts
                .filter { it.child == moduleKey && it.prefix != null }
                .groupBy { it.parent }
                .flatMap { (parent, parentMounts) ->
                    val above = routerPrefixes(parent, seen + moduleKey)
                    // Each distinct mount prefix is combined with every prefix of the parent, e.g.
                    // app "" with include_router(users, prefix="/api") and users prefix "/users"
                    // gives joinPath(["", "/api", "/users"]).
                    parentMounts.map { it.prefix!! }.distinct().flatMap { mid -> above.map { outer -> joinPath(listOf(outer, mid, local)) } }
                }.distinct()
        }

        // Collects the dependencies= nodes that apply to a router's routes, tagged with the file
        // they appear in and a scope label: app, router or mount.
        fun routerDependencies(
            moduleKey: String,
            seen: Set<String> = emptySet(),
        ): List<Triple<SourceContext, SyntaxNode, String>> {
            // Same cycle and depth guards as routerPrefixes.
            if (moduleKey in seen || seen.size >= 32) return emptyList()
            val router = routers[moduleKey] ?: return emptyList()
            val local =
                listOfNotNull(
                    router.dependencies?.let {
                        Triple(
                            router.source,
                            it,
                            if (router.app) "app" else "router",
                        )
                    },
                )
            // An app inherits nothing from above.
            if (router.app) return local
            // Ancestor dependencies come first, then each mount's own dependencies, then the
            // router's; distinctBy on the syntax node removes repeats when one ancestor is reached
            // through several mount paths.
            return mounts
                .filter { it.child == moduleKey }
                .groupBy { it.parent }
                .flatMap { (parent, parentMounts) ->
                    routerDependencies(parent, seen + moduleKey) +
                        parentMounts.mapNotNull { mount -> mount.dependencies?.let { Triple(mount.source, it, "router") } }
                }.plus(local)
                .distinctBy { it.second }
        }

        // One collector is shared by all routes in this scan.
        val dependencyExtractor = DependencyCollector(context)
        val endpoints = mutableListOf<ApiEndpoint>()
        val sockets = mutableListOf<ApiSocket>()
        files.forEach { file ->
            file.tree
                .rootNode
                .descendants()
                .filter { it.type == "decorated_definition" }
                .forEach { decorated ->
                    val definition = decorated.childByFieldName("definition") ?: return@forEach
                    decorated
                        .namedChildren
                        .filter { it.type == "decorator" }
                        .forEach decoratorLoop@{ decorator ->
                            val call = decorator.namedChildren.singleOrNull()?.let { file.toCallSite(it) } ?: return@decoratorLoop
                            // A plain HTTP method decorator gives that method; api_route reads
                            // methods=[...], lowercases them and keeps only known HTTP methods,
                            // defaulting to ["get"] when absent or nothing survives; websocket
                            // decorators give no methods; anything else is not a route.
                            val methods = when (call.name) {
                                in HttpPaths.httpMethods -> listOf(call.name)
                                "api_route" -> findKeywordArgument(file, call, "methods")?.namedChildren?.mapNotNull { AstHelper.stringValue(file, it) }?.map { it.lowercase() }?.filter { it in HttpPaths.httpMethods }.orEmpty().ifEmpty { listOf("get") }

                                in websocketDecoratorNames -> emptyList()
                                else -> return@decoratorLoop
                            }
                            // Route decorators must be called on a receiver such as app or router.
                            val receiver = call.receiver ?: return@decoratorLoop
                            // The path may be the first positional argument or path=; a
                            // non-literal path yields null.
                            val path = AstHelper.stringValue(file, AstHelper.argumentNode(file, call, 0, "path"))
                            // Null when the receiver cannot be resolved, which leaves prefixes
                            // empty.
                            val moduleKey = resolveModuleKey(file, receiver)
                            val prefixes = moduleKey?.let { routerPrefixes(it) } ?: emptyList()
                            // A router that is never mounted in this folder keeps only its own prefix.
                            val inertRouter = prefixes.isEmpty() && moduleKey?.let { key -> routers[key]?.takeIf { !it.app && it.prefix != null && mounts.none { m -> m.child == key } } } != null
                            // When inertRouter is true the key and prefix are known non-null, so
                            // getValue and the assertions hold.
                            val effectivePrefixes = if (inertRouter) listOf(routers.getValue(moduleKey!!).prefix!!) else prefixes
                            // A missing path or no reachable prefix drops this decorator with a
                            // diagnostic.
                            if (path == null || effectivePrefixes.isEmpty()) {
                                diagnostics +=
                                    ApiDiagnostic(
                                        "UNRESOLVED_ROUTE",
                                        "FastAPI path or router mount could not be resolved for $receiver; omitted.",
                                        file.evidenceOf(decorator),
                                    )
                                return@decoratorLoop
                            }
                            // A router mounted along several chains yields one endpoint per
                            // distinct full path.
                            effectivePrefixes.distinct().forEach { prefix ->
                                val joined = joinPath(listOf(prefix, path))
                                // An invalid joined path skips only this prefix; other prefixes of
                                // the same route still proceed.
                                if (!HttpPaths.isValidPath(joined)) {
                                    diagnostics +=
                                        ApiDiagnostic(
                                            "UNSUPPORTED_PATH",
                                            "FastAPI path converters need review: $joined",
                                            file.evidenceOf(decorator),
                                        )
                                    return@forEach
                                }
                                // Placeholder names from the full path; a set, so a name repeated
                                // in the path appears once.
                                val pathParams = HttpPaths.pathParamRegex.findAll(joined).map { it.groupValues[1] }.toSet()
                                // Dependencies inherited through mounts are collected with this
                                // route's path parameters.
                                val mountDependencies =
                                    moduleKey
                                        ?.let { routerDependencies(it) }
                                        .orEmpty()
                                        .flatMap { (source, syntaxNode, scope) -> dependencyExtractor.collect(source, syntaxNode, scope, pathParams) }
                                // Order is inherited dependencies, then the decorator's
                                // dependencies=, then those found in the function's own
                                // parameters.
                                val dependencies =
                                    mountDependencies +
                                        dependencyExtractor.collect(file, findKeywordArgument(file, call, "dependencies"), "route", pathParams) +
                                        dependencyExtractor.collectFromFunction(file, definition, pathParams).first
                                // Describes the router the receiver resolves to, paired with the
                                // full prefix of this particular path; null when the receiver is
                                // not a recorded router.
                                val link = moduleKey?.let { key ->
                                    routers[key]?.let { router ->
                                        ApiMount(
                                            router.name,
                                            if (router.app) "app" else "router",
                                            router.source.source.path,
                                            router.line,
                                            prefix,
                                        )
                                    }
                                }
                                // Websocket routes keep only path, handler, dependencies and
                                // mount; no parameter or schema analysis is done for them.
                                if (call.name in websocketDecoratorNames) {
                                    sockets +=
                                        ApiSocket(
                                            path = joined,
                                            source = file.evidenceOf(decorator),
                                            framework = framework,
                                            handler = file.evidenceOf(definition),
                                            dependencies = dependencies,
                                            mount = link,
                                        )
                                } else {
                                    val parameters = mutableListOf<ApiParameter>()
                                    // Error responses are never resolved, so every endpoint
                                    // carries this note.
                                    val unresolved = mutableListOf("Error responses are not resolved")
                                    var bodyCount = 0
                                    var requestBody: Map<String, Any>? = null
                                    var bodyRequired: Boolean? = null
                                    if (inertRouter) unresolved += "Router $receiver is not mounted on an app in this folder; its path is relative to where it is mounted"
                                    // Type names are summarized relative to this file; scalar and
                                    // objectType let FastApiBinding.from decide whether a
                                    // parameter is a query field or a body.
                                    val resolve = { typeName: String -> context.summarize(typeName, file.source.path) }
                                    val scalar = { typeName: String -> resolve(typeName)["type"] in setOf("string", "integer", "number", "boolean") }
                                    val objectType = { typeName: String -> resolve(typeName)["type"] == "object" }
                                    definition.childByFieldName("parameters")
                                        ?.namedChildren
                                        .orEmpty()
                                        .forEach { parameter ->
                                            val binding = FastApiBinding.from(file, parameter, pathParams, scalar, objectType)
                                            // Each function parameter is classified once;
                                            // dependency, ignored and null bindings add nothing
                                            // here.
                                            when (binding) {
                                                is FastApiBinding.Field -> {
                                                    parameters += ApiParameter(binding.name, binding.location, binding.required, resolve(binding.type))
                                                }

                                                is FastApiBinding.Body -> {
                                                    // The first body parameter supplies the schema; a
                                                    // second one replaces it with an unresolved schema.
                                                    bodyCount++
                                                    requestBody = if (bodyCount == 1) resolve(binding.type) else unresolvedSchema("Multiple body parameters need an enclosing object schema")
                                                    // The body is required if any body parameter is,
                                                    // e.g. an optional body then a required one gives
                                                    // true; it stays null when there is no body.
                                                    bodyRequired = bodyRequired == true || binding.required
                                                }

                                                is FastApiBinding.Form -> {
                                                    unresolved += "Form field or upload ${binding.name} is not described"
                                                }

                                                is FastApiBinding.Dependency -> {
                                                    Unit
                                                }

                                                is FastApiBinding.Unknown -> {
                                                    unresolved += "Binding of parameter ${binding.name} is unresolved"
                                                }

                                                null, FastApiBinding.Ignored -> {
                                                    Unit
                                                }
                                            }
                                        }
                                    // Parameters read inside dependencies, at any depth, are added
                                    // unless one with the same name and location already exists,
                                    // so explicit function parameters win.
                                    dependencies.flatMap { it.flattenReads() }.forEach { read ->
                                        if (parameters.none { it.name == read.name && it.location == read.location }) {
                                            parameters += read
                                        }
                                    }
                                    // Every external or unresolved dependency in the tree, nested
                                    // ones included, gets its own note.
                                    dependencies
                                        .flatMap { it.flattenDependencies() }
                                        .filter { it.kind == "external" || it.kind == "unresolved" }
                                        .forEach {
                                            unresolved +=
                                                "Dependency ${it.name} is not resolved: " +
                                                    "what it reads from the request (a header, a token) is not listed"
                                        }
                                    // Each path placeholder without a matching path parameter is
                                    // added as required with an unresolved type.
                                    pathParams.forEach { name ->
                                        if (parameters.none { it.name == name && it.location == "path" }) {
                                            parameters += ApiParameter(name, "path", true, unresolvedSchema("Path parameter type is unresolved"))
                                        }
                                    }
                                    // An explicit response_model takes precedence over the return
                                    // annotation.
                                    val responseSyntax = findKeywordArgument(file, call, "response_model") ?: definition.childByFieldName("return_type")
                                    val response = responseSyntax?.let { context.summarize(file.textOf(it), file.source.path) }
                                    val statusSyntax = findKeywordArgument(file, call, "status_code")
                                    // A missing status_code means 200; otherwise e.g. 201 or
                                    // status.HTTP_201_CREATED gives "201", and a name like CREATED
                                    // gives null.
                                    val status = if (statusSyntax == null) "200" else file.textOf(statusSyntax).normalizeStatusCode()

                                    if (response == null) unresolved += "Response schema is unresolved"
                                    if (status == null) unresolved += "Response status is unresolved"
                                    // Only the presence of response_class is noted; its value is
                                    // not read.
                                    if (call.arguments.any { it.type == "keyword_argument" && it.childByFieldName("name")?.let(file::textOf) == "response_class" }) {
                                        unresolved += "Custom response media type needs review"
                                    }
                                    // Precedence is summary, then description, then the docstring;
                                    // a non-literal summary falls through to the next source.
                                    val description =
                                        AstHelper.stringValue(file, findKeywordArgument(file, call, "summary"))
                                            ?: AstHelper.stringValue(file, findKeywordArgument(file, call, "description"))
                                            ?: extractDocstring(file, definition)
                                    // api_route with several methods yields one endpoint per
                                    // method, all sharing the same parameters and schemas.
                                    methods.forEach { method ->
                                        val identity = "${file.source.path}:${decorator.line}:$method:$joined"
                                        endpoints +=
                                            ApiEndpoint(
                                                id = identity,
                                                method = method.uppercase(),
                                                path = joined,
                                                framework = framework,
                                                source = file.evidenceOf(decorator),
                                                parameters = parameters,
                                                requestSchema = requestBody,
                                                responseSchema = response,
                                                status = status,
                                                description = description,
                                                unresolved = unresolved.distinct(),
                                                requestRequired = bodyRequired,
                                                context = file.textOf(decorated),
                                                dependencies = dependencies,
                                                mount = link,
                                                handler = file.evidenceOf(definition),
                                            )
                                    }
                                }
                            }
                        }
                }
        }
        return ApiScan(endpoints = endpoints, diagnostics = diagnostics, sockets = sockets)
    }

    private companion object {
        /**
         * Call names that create a router; only FastAPI marks an app.
         */
        private val routerFactoryNames = setOf("FastAPI", "APIRouter")
        private val websocketDecoratorNames = setOf("websocket", "websocket_route")
        /**
         * Captures the three digits after HTTP_ when HTTP_ starts the text or follows a dot and
         * the digits end the text or precede an underscore, e.g. "status.HTTP_404_NOT_FOUND" gives
         * "404".
         */
        private val statusConstantRegex = Regex("(?:^|\\.)HTTP_([1-5][0-9]{2})(?:_|$)")
        /**
         * A blank line, possibly holding spaces or tabs, separates docstring paragraphs.
         */
        private val paragraphBreak = Regex("\n[ \t]*\n")

        /**
         * Depth-first: a dependency's own reads come before those of its sub-dependencies.
         */
        fun ApiDependency.flattenReads(): List<ApiParameter> = reads + dependencies.flatMap { it.flattenReads() }

        /**
         * Pre-order: each dependency precedes all of its nested dependencies.
         */
        fun ApiDependency.flattenDependencies(): List<ApiDependency> = listOf(this) + dependencies.flatMap { it.flattenDependencies() }

        // Accepts a literal code such as 201 or a constant such as status.HTTP_201_CREATED.
        fun String.normalizeStatusCode(): String? =
            when {
                // The whole text must be a three-digit code from 100 to 599; otherwise the
                // constant pattern is tried, and no match gives null.
                matches(Regex("[1-5][0-9]{2}")) -> this
                else -> statusConstantRegex.find(this)?.groupValues?.get(1)
            }

        // First paragraph of the function's docstring, joined into one line.
        fun extractDocstring(
            file: SourceContext,
            definition: SyntaxNode,
        ): String? {
            // A definition without a body has no docstring.
            val block = definition.childByFieldName("body") ?: return null
            // Extra nodes such as comments are skipped, so a comment before the docstring does not
            // hide it.
            val statement = block.namedChildren.firstOrNull { !it.isExtra } ?: return null
            val expression = if (statement.type == "expression_statement") statement.firstNamedChild else statement
            // Only a plain string literal as the first statement counts; any other statement means
            // no docstring.
            val string = expression?.takeIf { it.type == "string" } ?: return null
            val content = string.firstChildOfType("string_content") ?: return null
            // E.g. a docstring "Get user.\n\n    Details." gives "Get user."; lines of the first
            // paragraph are trimmed and joined with spaces, and a blank result becomes null.
            return file.textOf(content).trimIndent().trim().split(paragraphBreak).first().lines().joinToString(" ") { it.trim() }.ifBlank { null }
        }
    }
}
