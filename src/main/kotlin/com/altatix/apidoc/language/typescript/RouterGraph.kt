/*
 * Collects router facts file by file and then resolves them into endpoints. A scanner calls
 * scopeFor once per file and fills the returned Scope with routers, routes, mounts, imports and
 * exports. build must run after every file is recorded, because prefixes scans all scopes for
 * mounts that point at a router. Each route yields one endpoint per full prefix and method. A
 * non-literal path or an unsupported path becomes a diagnostic instead.
 */
package com.altatix.apidoc.language.typescript

import apidoc.scan.HttpPaths
import apidoc.scan.ScriptImportResolver
import apidoc.scan.SourceContext
import apidoc.scan.SyntaxNode
import apidoc.scan.joinPath
import apidoc.scan.toBracePath
import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan

/**
 * The routers of a Koa or Hono project across its files. Each file records its routers, routes,
 * mounts, imports and exports in its own [Scope]; [build] walks every route up its mounts, through
 * the imports of other files, and joins the prefixes into full paths.
 */
class RouterGraph(private val framework: String) {
    /**
     * Order of files does not matter to prefixes, only that all scopes exist before build.
     */
    private val scopes = mutableListOf<Scope>()

    /** What populateModuleGraph records of a file: its imports and exports. */
    interface ModuleBindings {
        /** [local] is bound to the export [imported] ("default" or a name) of one of [modulePaths]. */
        fun addImport(local: String, imported: String, modulePaths: List<String>)

        /** The file exports its binding [local] as [exported]. */
        fun addExport(exported: String, local: String)
    }

    /** The routers of one file. */
    inner class Scope(val context: SourceContext) : ModuleBindings {
        // Router name to its own prefix.
        private val routers = linkedMapOf<String, String>()
        val routes = mutableListOf<Route>()
        val mounts = mutableListOf<Mount>()
        /**
         * Local binding name to the exported name it imports and its candidate module paths.
         */
        private val imports = mutableMapOf<String, Pair<String, List<String>>>()
        private val exports = mutableMapOf<String, String>()

        /** Declares [name] where it is new, and sets its own prefix. */
        fun declareRouter(name: String, prefix: String) {
            // Redeclaring a name replaces its prefix but keeps its original position in the map.
            routers[name] = prefix
        }

        fun isRouter(name: String): Boolean = name in routers

        /** An empty [methods] list means every method; a null [path] is not written out. */
        fun addRoute(router: String, methods: List<String>, path: String?, node: SyntaxNode, name: String? = null) {
            routes += Route(router, methods, path, node, name)
        }

        /** Mounts [child], a router of this file or an imported binding, under [parent] at [prefix]. */
        fun mount(parent: String, prefix: String, child: String) {
            mounts += Mount(parent, prefix, child)
        }

        override fun addImport(local: String, imported: String, modulePaths: List<String>) {
            // A later import of the same local name replaces the earlier one.
            imports[local] = imported to modulePaths
        }

        override fun addExport(exported: String, local: String) {
            exports[exported] = local
        }

        /**
         * Names that are not routers of this file, such as imported bindings, have an empty own
         * prefix.
         */
        fun prefixOf(router: String): String = routers[router].orEmpty()

        /** The router of [scope] that the mounted binding [child] of this file stands for. */
        fun resolves(child: String, scope: Scope, router: String): Boolean {
            // A name declared as a router here is never looked up as an import.
            if (child in routers) return scope === this && child == router
            val (imported, paths) = imports[child] ?: return false
            // `import api from './api'` in the parent, with api's file running `export default
            // router`, resolves child `api` to router `router` of that file.
            return paths.any { ScriptImportResolver.matchesModule(it, scope.context.source.path) } &&
                scope.exports[imported] == router
        }
    }

    data class Route(val router: String, val methods: List<String>, val path: String?, val node: SyntaxNode, val name: String?)

    data class Mount(val parent: String, val prefix: String, val child: String)

    fun scopeFor(source: SourceContext): Scope = Scope(source).also(scopes::add)

    fun build(): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        /**
         * Endpoints come out file by file in scopeFor order, then in addRoute order within a file.
         */
        for (scope in scopes) for (route in scope.routes) {
            val evidence = scope.context.evidenceOf(route.node)
            if (route.path == null) {
                diagnostics += ApiDiagnostic("UNRESOLVED_ROUTE", "$framework path is not a literal; omitted.", evidence)
                continue
            }
            // One pass per full prefix, so a router mounted at /v1 and /v2 yields each of its
            // routes twice.
            for (prefix in prefixes(scope, route.router, emptySet())) {
                // The prefix and route path are joined, then converted by toBracePath before
                // validation.
                val path = joinPath(listOf(prefix, route.path)).toBracePath()
                if (!HttpPaths.isValidPath(path)) {
                    diagnostics += ApiDiagnostic("UNSUPPORTED_PATH", "Optional/wildcard $framework route needs review: $path", evidence)
                    continue
                }
                // An empty methods list expands to every entry of HttpPaths.httpMethods,
                // upper-cased, each as its own endpoint.
                for (method in route.methods.ifEmpty { HttpPaths.httpMethods.map(String::uppercase) }) {
                    endpoints += scope.context.toEndpoint(route.node, framework, method, path).copy(name = route.name)
                }
            }
        }
        return ApiScan(endpoints, diagnostics)
    }

    /**
     * Every full prefix of [router] in [scope]: its own prefix below each path it is mounted at.
     * A router mounted nowhere is a root; a mount cycle gives nothing.
     */
    private fun prefixes(scope: Scope, router: String, seen: Set<Pair<Scope, String>>): List<String> {
        val key = scope to router
        // The key is the scope paired with the router name. Meeting it again along one chain drops
        // only that chain.
        if (key in seen) return emptyList()
        val own = scope.prefixOf(router)
        // Any mount in any file whose child resolves to this router is a parent, so one router can
        // have several.
        val parents = scopes.flatMap { parent ->
            parent.mounts.filter { parent.resolves(it.child, scope, router) }.map { parent to it }
        }
        // An unmounted router contributes only its own prefix, for example [""] for an app without
        // one.
        if (parents.isEmpty()) return listOf(own)
        return parents.flatMap { (parent, mount) ->
            prefixes(parent, mount.parent, seen + key).map { joinPath(listOf(it, mount.prefix, own)) }
        }
    }
}
