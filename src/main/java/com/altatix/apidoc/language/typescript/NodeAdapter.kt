/*
 * Finds Express and Fastify HTTP routes in one JavaScript or TypeScript source and turns them into
 * endpoints plus diagnostics. accepts admits only files that import or require either framework,
 * and scan runs extractRoutes on each admitted page. extractRoutes builds its state in a fixed
 * order: an alias map of framework identifiers, then a router table from variable declarations,
 * then mount edges from use() calls. Each verb or route() call is then expanded into full paths by
 * walking those mounts up to a root router. Anything that cannot be resolved inside the file is
 * left out and reported as a diagnostic instead of being guessed.
 */
package com.altatix.apidoc.language.typescript

import apidoc.scan.ApiScanner
import apidoc.scan.FileExtensions
import apidoc.scan.HttpPaths
import apidoc.scan.PageIndex
import apidoc.scan.SourceContext
import apidoc.scan.SyntaxNode
import apidoc.scan.joinPath
import apidoc.scan.toBracePath
import apidoc.scan.unresolvedSchema
import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan

class NodeAdapter : ApiScanner {
    private val languageId = "node"

    /**
     * Returns true only for typescript, tsx or javascript files where some node is an import from
     * "express" or "fastify", or a single-argument require of one of them.
     */
    override fun accepts(source: SourceContext): Boolean {
        if (FileExtensions.languageOf(source.source.path) !in setOf("typescript", "tsx", "javascript")) return false
        return source.tree.root.descendants().any { node ->
            when {
                node.type == "import_statement" && node.field("source")?.let(source::stringLiteralValue) in setOf("express", "fastify") -> true
                node.type == "call_expression" -> source.toCallSite(node)?.takeIf { it.name == "require" }?.arguments?.singleOrNull()?.let(source::stringLiteralValue) in setOf("express", "fastify")
                else -> false
            }
        }
    }

    override fun scan(pages: PageIndex): ApiScan = pages.scanPages(::accepts) { m -> extractRoutes(m, pages) }

    /**
     * Every piece of state here is local to one page, so routers, aliases and mounts are never
     * shared across files.
     */
    private fun extractRoutes(m: SourceContext, pages: PageIndex): ApiScan {
        fun SyntaxNode.isVariableDeclarator() = type == "variable_declarator"

        // Maps an identifier to its framework. Besides these defaults, a default import such as
        // import srv from "fastify" adds srv→fastify; only top-level import statements are read.
        val aliases = mutableMapOf("express" to "express", "fastify" to "fastify", "Fastify" to "fastify")
        m.tree.root.children.filter { it.type == "import_statement" }.forEach { n ->
            val src = n.field("source")?.let(m::stringLiteralValue)
            if (src !in setOf("express", "fastify")) return@forEach
            n.firstChildOfType("import_clause")?.firstChildOfType("identifier")?.let { aliases[m.textOf(it)] = src!! }
        }
        data class Router(val name: String, val framework: String, val root: Boolean)
        data class Mount(val parent: String, val child: String, val prefix: String?)
        val routers = linkedMapOf<String, Router>()
        val calls = m.tree.root.descendants().mapNotNull(m::toCallSite).toList()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        val endpoints = mutableListOf<ApiEndpoint>()
        // Classifies declarations. const app = express() has no receiver, so it becomes a root
        // router. const r = express.Router(), or Router() when a Router import specifier exists,
        // becomes a non-root express router. const ex = require("express") only adds an alias,
        // which later declarators see only if it comes earlier in descendants() order.
        m.tree.root.descendants().filter { it.isVariableDeclarator() }.forEach { d ->
            val value = d.field("value") ?: return@forEach
            val site = m.toCallSite(value) ?: return@forEach
            val name = m.textOf(d.field("name") ?: return@forEach)
            val framework = aliases[site.name] ?: site.receiver?.let(aliases::get)
            if (site.receiver == null && framework != null) {
                routers[name] = Router(name, framework, root = true)
                return@forEach
            }
            if (site.name == "Router" && (site.receiver?.let(aliases::containsKey) == true || m.tree.root.descendants().any { it.type == "import_specifier" && m.textOf(it) == "Router" })) {
                routers[name] = Router(name, "express", root = false)
                return@forEach
            }
            if (site.name == "require") site.arguments.singleOrNull()?.let(m::stringLiteralValue)?.takeIf { it in setOf("express", "fastify") }?.let { aliases[name] = it }
        }
        // Turns use() calls on known routers into mounts. For app.use("/api", r) the prefix is
        // "/api" and the target is r. For app.use(r) the prefix is "" and every argument is a
        // target. For app.use(cors(), r) the prefix is null, so the mount exists but prefixes()
        // ignores it.
        val mounts = calls.filter { it.name == "use" && it.receiver in routers }.flatMap { c ->
            val first = c.arguments.firstOrNull()
            val prefix = first?.let(m::stringLiteralValue) ?: if (first?.type == "identifier") "" else null
            val targets = if (prefix == null) c.arguments.drop(1) else if (first?.let(m::stringLiteralValue) != null) c.arguments.drop(1) else c.arguments
            targets.mapNotNull { arg ->
                val name = m.textOf(arg)
                when {
                    routers.containsKey(name) -> Mount(c.receiver!!, name, prefix)
                    // A bare identifier that is not a local router, such as an imported router or
                    // middleware, only produces a diagnostic.
                    arg.type == "identifier" -> { diagnostics += ApiDiagnostic("IMPORTED_ROUTER", "Express middleware/router $name is not resolved across files.", m.evidenceOf(c.node)); null }
                    else -> null
                }
            }
        }
        // Walks up the mount chain (at most 32 levels, no cycles) and returns every full prefix of a router.
        fun prefixes(name: String, seen: Set<String> = emptySet()): List<String> {
            if (name in seen || seen.size >= 32) return emptyList()
            val router = routers[name] ?: return emptyList()
            if (router.root) return listOf("")
            // For a chain app.use("/api", api) and api.use("/users", users), prefixes("users")
            // joins the result of prefixes("api") with "/users". A router mounted twice yields two
            // prefixes, and an unmounted non-root router yields none.
            return mounts.filter { it.child == name && it.prefix != null }.flatMap { prefixes(it.parent, seen + name).map { parent -> joinPath(listOf(parent, it.prefix!!)) } }
        }
        // Matches only direct pair children of an object node. A key is compared by its
        // string-literal value, falling back to its raw text.
        fun SyntaxNode.property(key: String): SyntaxNode? = children.firstOrNull { it.type == "pair" && it.field("key")?.let { k -> m.stringLiteralValue(k) ?: m.textOf(k) } == key }?.field("value")
        fun bodySchema(body: SyntaxNode): Map<*, *> {
            // Any $ref anywhere in the body makes the whole schema unresolved. A conversion
            // failure is caught by runCatching and also ends up unresolved.
            if (body.descendants().any { it.type == "pair" && it.field("key")?.let { k -> m.stringLiteralValue(k) ?: m.textOf(k) } == "\$ref" }) return unresolvedSchema("Fastify schema references require resolution")
            return runCatching { m.toJsonValue(body) as? Map<*, *> }.getOrNull() ?: unresolvedSchema("Fastify body schema is not a static JSON object")
        }
        calls.forEach { site ->
            val method = site.name.lowercase()
            // Only HTTP-verb calls and route() calls go further.
            if (method !in HttpPaths.httpMethods && site.name != "route") return@forEach
            // For chained calls like router.route("/path").get(...).put(...), receiver and path come from the
            // route() call found down the chain through the verb calls.
            val routeSite = generateSequence(site) { s -> s.node.field("function")?.field("object")?.let(m::toCallSite)?.takeIf { s.name.lowercase() in HttpPaths.httpMethods } }
                .drop(1).firstOrNull { it.name == "route" }
            val routerName = if (routeSite == null) site.receiver else routeSite.receiver
            var rawPath = if (routeSite == null) site.arguments.firstOrNull() else routeSite.arguments.firstOrNull()
            var targetMethods = listOf(method.uppercase())
            var fastifySchema: SyntaxNode? = null
            val router = routerName?.let { routers[it] } ?: return@forEach
            // A call that is itself named route counts as an endpoint only for Fastify's object
            // form. Express route() chains are emitted through their verb calls.
            if (site.name == "route") {
                if (router.framework != "fastify") return@forEach
                val fastifyObject = site.arguments.firstOrNull()?.takeIf { it.type == "object" } ?: return@forEach
                rawPath = fastifyObject.property("url")
                val methodNode = fastifyObject.property("method")
                // The method may be an array of string literals or a single literal. Anything else
                // leaves the list empty, which leads to UNRESOLVED_ROUTE below.
                targetMethods = if (methodNode?.type == "array") methodNode.children.mapNotNull(m::stringLiteralValue) else listOfNotNull(m.stringLiteralValue(methodNode))
                fastifySchema = fastifyObject.property("schema")
            } else if (router.framework == "fastify") {
                // Fastify verb shorthand takes its schema from an object passed as the second
                // argument.
                fastifySchema = site.arguments.getOrNull(1)?.takeIf { it.type == "object" }?.property("schema")
            }
            val path = rawPath?.let(m::stringLiteralValue)
            val prefixList = prefixes(router.name)
            if (path == null || prefixList.isEmpty() || targetMethods.isEmpty()) {
                diagnostics += ApiDiagnostic("UNRESOLVED_ROUTE", "${router.framework} path, router mount or HTTP method is unresolved; omitted.", m.evidenceOf(site.node))
                return@forEach
            }
            // This check runs after path resolution, so an unresolved route inside register() is
            // reported as UNRESOLVED_ROUTE instead.
            if (site.node.ancestors().mapNotNull(m::toCallSite).any { it.name == "register" }) { diagnostics += ApiDiagnostic("PLUGIN_PREFIX", "Fastify plugin scope needs prefix resolution; omitted.", m.evidenceOf(site.node)); return@forEach }
            // Emits one endpoint for each prefix and method pair. For example, two prefixes and
            // ["GET","POST"] give four endpoints, and a method outside HttpPaths.httpMethods is
            // skipped without a diagnostic.
            prefixList.forEach { prefix ->
                targetMethods.forEach { httpMethod ->
                    if (httpMethod.lowercase() !in HttpPaths.httpMethods) return@forEach
                    val fullPath = joinPath(listOf(prefix, path)).toBracePath()
                    if (!HttpPaths.isValidPath(fullPath)) { diagnostics += ApiDiagnostic("UNSUPPORTED_PATH", "Optional/wildcard Node route needs review: $fullPath", m.evidenceOf(site.node)); return@forEach }
                    val bodyNode = fastifySchema?.property("body")
                    val endpoint = m.toEndpoint(site.node, router.framework, httpMethod, fullPath, listOf("Imported routers/plugins and application-level prefixes can leave gaps"))
                    // requestSchema stays null when there is no Fastify schema body.
                    endpoints += endpoint.copy(requestSchema = bodyNode?.let { bodySchema(it) as Map<String, Any> })
                }
            }
        }
        // Plugin registrations are never followed, so each one on a known router only produces a
        // warning.
        calls.filter { it.name == "register" && it.receiver in routers }.forEach { diagnostics += ApiDiagnostic("PLUGIN_ROUTES", "Fastify plugin registrations need cross-file/prefix resolution; their endpoints may be missing.", m.evidenceOf(it.node)) }
        return ApiScan(endpoints, diagnostics)
    }

    /**
     * Converts a literal node to a JSON value, throwing when it meets a non-literal. A number is
     * tried as a Long before a Double. An object whose children are not all pairs with identifier,
     * string or number keys fails the require, and for duplicate keys associate keeps the last
     * value.
     */
    private fun SourceContext.toJsonValue(node: SyntaxNode): Any? = when (node.type) {
        "string", "template_string" -> stringLiteralValue(node)
        "number" -> textOf(node).toLongOrNull() ?: textOf(node).toDoubleOrNull()
        "true" -> true
        "false" -> false
        "null" -> null
        "object" -> node.children.filter { !it.isPunctuation }.also { require(it.all { p -> p.type == "pair" && p.field("key")?.type in setOf("property_identifier", "string", "number") }) }.associate { p -> val k = p.field("key")!!; (stringLiteralValue(k) ?: textOf(k)) to p.field("value")?.let { toJsonValue(it) } }
        "array" -> node.children.map { toJsonValue(it) }
        else -> throw IllegalArgumentException("Schema is not a JSON literal")
    }
}
