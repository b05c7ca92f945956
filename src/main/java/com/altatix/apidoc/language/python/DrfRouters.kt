/*
 * Turns Django REST Framework router declarations in Python sources into route entries.
 * resolveRouter finds the assignment that builds a router under a given name and works out its
 * kind and trailing slash. For nested routers it follows parent_router recursively, so the parent
 * is resolved before the child. buildRoutes then gathers every register call on that router, plus
 * calls on routers merged in through registry.extend. It resolves each ViewSet and emits list,
 * detail and extra-action routes, recording an issue for each registration it drops. Recursion
 * through parents, extends and base classes is bounded by visited sets or a depth limit of 8.
 */
package com.altatix.apidoc.language.python

import apidoc.scan.AppDetector
import apidoc.scan.AstHelper
import apidoc.scan.DrfSchemaBuilder
import apidoc.scan.ImportResolver
import apidoc.scan.PageIndex
import apidoc.scan.SourceContext
import apidoc.scan.SyntaxNode
import apidoc.scan.ViewSetAnalyzer
import com.altatix.apidoc.discover.CallSite

/**
 * Holds no state between calls; collectRegistrations re-scans every .py page of the index each
 * time it runs.
 */
internal object DrfRouters {
    /**
     * These package and class-name sets go to the file's matcher in classifyRouter. Plain and
     * nested routers are checked separately so nested ones can be told apart.
     */
    private val frameworkPackages = setOf("rest_framework")
    private val routerClassNames = setOf("DefaultRouter", "SimpleRouter")
    private val nestedFrameworkPackages = setOf("rest_framework_nested")
    private val nestedRouterClassNames = setOf("NestedSimpleRouter", "NestedDefaultRouter")

    // Characters that mark a router prefix as a regular expression; such
    // prefixes are reported and their routes skipped.
    private val regexMetaChars = setOf('^', '$', '(', ')', '[', ']', '\\', '?', '*', '+', '|', '{', '}')

    /**
     * One register call on a router. prefix is null unless the first argument is a string literal.
     * viewSetName is null unless the second argument is a plain or dotted name. site is kept so
     * basename can be read later.
     */
    private class RouterRegistration(
        val prefix: String?,
        val viewSetName: String?,
        val file: SourceContext,
        val node: SyntaxNode,
        val site: CallSite,
    )

    /**
     * A registration or router whose routes were dropped. In this object, code is either
     * UNRESOLVED_ROUTE or UNSUPPORTED_PATH.
     */
    class RouterIssue(
        val file: SourceContext,
        val node: SyntaxNode,
        val code: String,
        val message: String,
    )

    // One route produced by a router registration.
    class RouteEntry(
        val path: String,
        /** The HTTP method a single request routes to. */
        val httpMethod: String,
        val urlName: String?,
        val file: SourceContext,
        val node: SyntaxNode,
        val handler: Pair<SourceContext, SyntaxNode>?,
        val action: String?,
        val viewSetPair: Pair<SourceContext, SyntaxNode>?,
        val warnings: List<String>,
    )

    // A router assignment: its name, where it is built, and its trailing slash.
    // Nested routers also record their parent router, the prefix they are
    // registered under there, their lookup segment and their nesting depth;
    // root marks DefaultRouter-style routers, which get an api-root entry.
    class DrfRouter(
        val name: String,
        val file: SourceContext,
        val node: SyntaxNode,
        val trailingSlash: String,
        val root: Boolean,
        val parent: DrfRouter? = null,
        val parentPrefix: String = "",
        val lookupSegment: String = "",
        val depth: Int = 0,
    ) {
        // Uses the same "path:name" form that resolveRouter builds for its visited set.
        // collectRegistrations uses it to avoid visiting a router twice.
        val routerKey: String
            get() = "${file.source.path}:$name"
    }

    // Resolve `name` to the router assigned under that name. Nested routers
    // follow their parent_router argument; the URL shape is built from
    // /parent-prefix/<lookup_segment><lookup field>/. Unresolvable arguments yield null.
    fun resolveRouter(
        pageIndex: PageIndex,
        file: SourceContext,
        name: String,
        visited: Set<String> = emptySet(),
    ): DrfRouter? {
        // resolveImport gives back the defining file and the name there. A router imported from
        // another module is therefore searched for in the file that assigns it.
        val resolved = ImportResolver.resolveImport(pageIndex, file, name) ?: return null
        val target = resolved.first
        val routerName = resolved.second
        // A dotted remainder points at a member of something rather than a top-level assignment,
        // so no router can be read from it.
        if ('.' in routerName) return null
        val key = target.source.path + ":" + routerName
        // visited stops parent_router cycles. The size cap also limits how deep a chain of nested
        // routers is followed.
        if (key in visited || visited.size >= 8) return null
        // Assignments are scanned in tree order, and the first one that builds a recognised router
        // wins.
        for (assignment in target.tree.root().descendants().filter { isAssignment(it) }) {
            if (assignment.child("left")?.takeIf { left -> left.nodeType() == "identifier" }?.let(target::textOf) != routerName) continue
            val call = assignment.child("right")?.takeIf { it.nodeType() == "call" }?.let { target.toCallSite(it) }
                ?: continue
            val calleeName = call.node.child("function")
                ?.takeIf { it.nodeType() == "identifier" || it.nodeType() == "attribute" }
                ?.let(target::textOf)
                ?: continue
            // Calls that are not routers give null here, so an unrelated assignment with the same
            // name is skipped and the scan goes on.
            val kind = classifyRouter(pageIndex, target, calleeName, 0) ?: continue
            // parseBoolean is used as a three-way result: true, false or null. For plain routers
            // only an explicit false removes the slash; null and true both give "/".
            val trailingResult = DrfSchemaBuilder.parseBoolean(target.findKeywordArgument(call, "trailing_slash"))
            if (!kind.nested) {
                return DrfRouter(
                    routerName, target, call.node,
                    if (trailingResult == false) "" else "/",
                    kind.root,
                )
            }
            // The parent comes from positional argument 0 or the parent_router keyword, and it
            // must be a name. Any other expression makes the whole router unresolvable.
            val parentArgument = AstHelper.argumentNode(target, call, 0, "parent_router")
                ?.takeIf { it.nodeType() == "identifier" || it.nodeType() == "attribute" }
                ?: return null
            // This key is added to visited so that a router naming itself as an ancestor ends in
            // null.
            val parent = resolveRouter(pageIndex, target, target.textOf(parentArgument), visited + key) ?: return null
            val prefixNode = AstHelper.argumentNode(target, call, 1, "parent_prefix") ?: return null
            val parentPrefix = AstHelper.stringValue(target, prefixNode) ?: return null
            val depth = parent.depth + 1
            // The default name depends on depth. A router nested directly under a plain router has
            // depth 1 and gets "nested_1", which is stored as the segment "nested_1_".
            val lookup = target.findKeywordArgument(call, "lookup")?.let { AstHelper.stringValue(target, it) } ?: "nested_$depth"
            // When trailing_slash is not given, a nested router takes the parent's trailing slash.
            val trailing = when (trailingResult) {
                null -> parent.trailingSlash
                true -> "/"
                false -> ""
            }
            return DrfRouter(routerName, target, call.node, trailing, kind.root, parent, parentPrefix, "${lookup}_", depth)
        }
        return null
    }

    /**
     * For each registration, routes are emitted in a fixed order: list/create, non-detail extra
     * actions, retrieve/update/partial_update/destroy, then detail extra actions. An api-root
     * entry comes last.
     */
    fun buildRoutes(
        pageIndex: PageIndex,
        router: DrfRouter,
    ): Pair<List<RouteEntry>, List<RouterIssue>> {
        val routes = ArrayList<RouteEntry>()
        val issues = ArrayList<RouterIssue>()
        // If the nested prefix chain can't be resolved, the whole router yields this one issue and
        // no routes.
        val fullPrefix = resolveFullPrefix(pageIndex, router)
            ?: return Pair(routes, listOf(RouterIssue(
                router.file,
                router.node,
                "UNRESOLVED_ROUTE",
                "Nested DRF router ${router.name}'s parent prefix ${router.parentPrefix} is not registered on its parent router; its routes are omitted.",
            )))

        val registrations = collectRegistrations(pageIndex, router)
        for (registration in registrations) {
            val sourceFile = registration.file
            val node = registration.node
            val prefix = registration.prefix
            val className = registration.viewSetName
            // Without a literal prefix and a ViewSet name the path can't be built, so only an
            // issue is recorded.
            if (prefix == null || className == null) {
                issues.add(
                    RouterIssue(
                        sourceFile,
                        node,
                        "UNRESOLVED_ROUTE",
                        "DRF router registration needs a literal prefix and a ViewSet; omitted.",
                    ),
                )
                continue
            }
            // For example, a prefix like "users/(?P<id>...)" contains '(' and is skipped. Only
            // plain segments pass through to joinPath.
            if (prefix.any { it in regexMetaChars }) {
                issues.add(
                    RouterIssue(
                        sourceFile,
                        node,
                        "UNSUPPORTED_PATH",
                        "DRF router prefix $prefix is a regular expression that needs review; omitted.",
                    ),
                )
                continue
            }
            val classResolution = AstHelper.resolveClass(pageIndex, sourceFile, className)
            // Only a real class definition counts. A name that resolves to some other node is
            // treated as unresolved.
            val resolved = if (classResolution != null && classResolution.second.nodeType() == "class_definition") classResolution else null
            val viewSet = resolved?.let { ViewSetAnalyzer.analyzeViewSet(pageIndex, it.first, it.second) }
            if (resolved == null || viewSet == null) {
                issues.add(
                    RouterIssue(
                        sourceFile,
                        node,
                        "UNRESOLVED_ROUTE",
                        "DRF ViewSet $className is not declared in this folder, or not built on DRF's classes; its routes are omitted.",
                    ),
                )
                continue
            }
            // basename is read from positional argument 2 or the basename keyword, then the
            // base_name keyword, then the queryset name. If it stays null, every route's urlName
            // becomes null.
            val basename = (
                AstHelper.argumentNode(sourceFile, registration.site, 2, "basename")
                    ?: sourceFile.findKeywordArgument(registration.site, "base_name")
                )
                ?.let { AstHelper.stringValue(sourceFile, it) }
                ?: ViewSetAnalyzer.findQuerySetName(pageIndex, resolved.first, resolved.second)
            // The lookup field is wrapped as a path placeholder. A field named pk gives "<pk>".
            val lookup = "<${ViewSetAnalyzer.findLookupField(pageIndex, resolved.first, resolved.second)}>"
            val trailing = router.trailingSlash
            // This maps names defined in the class body to their nodes, so handlerOf can point a
            // standard action at its method.
            val bodyNames = AstHelper.nameEntries(resolved.first, resolved.second).toMap()

            // The route name is "<basename>-<url name>" when both are known.
            fun add(routePath: String, method: String, urlName: String?, handler: Pair<SourceContext, SyntaxNode>?, actionName: String?) {
                routes.add(
                    RouteEntry(
                        routePath,
                        method,
                        urlName?.let { suffix -> basename?.let { "$it-$suffix" } },
                        sourceFile,
                        node,
                        handler,
                        actionName,
                        resolved,
                        viewSet.warnings,
                    ),
                )
            }

            // list and create share the path and the url name suffix "list"; only their HTTP
            // method differs. Only actions the analyzer reports are emitted.
            for (action in listOf("list", "create").filter { it in viewSet.actionNames }) {
                add(
                    joinPath(fullPrefix, trailing, prefix),
                    ViewSetAnalyzer.methodByAction.getValue(action),
                    "list",
                    handlerOf(bodyNames, resolved, action),
                    action,
                )
            }
            // Extra actions with detail false sit under the collection path. For example, prefix
            // "users" and urlPath "recent" give "users/recent/".
            for (action in viewSet.actions.filter { !it.detail }) {
                for (method in action.methods) {
                    add(
                        joinPath(fullPrefix, trailing, prefix, action.urlPath),
                        method,
                        action.urlName,
                        action.source to action.function,
                        null,
                    )
                }
            }

            // Detail actions add the lookup placeholder. With prefix "users" and "<pk>" under a
            // top-level router, the path is "users/<pk>/".
            for (action in listOf("retrieve", "update", "partial_update", "destroy").filter { it in viewSet.actionNames }) {
                add(
                    joinPath(fullPrefix, trailing, prefix, lookup),
                    ViewSetAnalyzer.methodByAction.getValue(action),
                    "detail",
                    handlerOf(bodyNames, resolved, action),
                    action,
                )
            }
            // Detail extra actions add their urlPath after the lookup, for example
            // "users/<pk>/set_password/".
            for (action in viewSet.actions.filter { it.detail }) {
                for (method in action.methods) {
                    add(
                        joinPath(fullPrefix, trailing, prefix, lookup, action.urlPath),
                        method,
                        action.urlName,
                        action.source to action.function,
                        null,
                    )
                }
            }
        }
        // The api-root entry is added only for DefaultRouter-style routers that have at least one
        // register call. It is added even if every registration was dropped.
        if (router.root && registrations.isNotEmpty()) {
            routes.add(RouteEntry("", "GET", "api-root", router.file, router.node, null, null, null, emptyList()))
        }
        return Pair(routes, issues)
    }

    // The path a nested router's routes start with: the parent's own path, the
    // prefix it is registered under on the parent, and the parent ViewSet's
    // lookup placeholder. Null when that prefix isn't registered on the parent.
    private fun resolveFullPrefix(
        pageIndex: PageIndex,
        router: DrfRouter,
    ): String? {
        // A router without a parent starts at the empty path.
        val parent = router.parent ?: return ""
        // An unresolved ancestor makes the whole chain unresolved.
        val parentPath = resolveFullPrefix(pageIndex, parent) ?: return null
        // Only the first parent registration whose literal prefix equals parentPrefix is used.
        val registration = collectRegistrations(pageIndex, parent)
            .firstOrNull { it.prefix == router.parentPrefix }
            ?: return null
        val className = registration.viewSetName
        val resolved = className?.let { AstHelper.resolveClass(pageIndex, registration.file, it) }
            ?.takeIf { it.second.nodeType() == "class_definition" }
        // If the parent ViewSet can't be resolved, the lookup falls back to "pk".
        val lookup = resolved?.let { ViewSetAnalyzer.findLookupField(pageIndex, it.first, it.second) } ?: "pk"
        // Traced: with parentPath "", parentPrefix "users", segment "nested_1_" and lookup "pk",
        // the result is "users/<nested_1_pk>/". removePrefix drops a leading slash, for example
        // when parentPrefix is empty.
        return parentPath + (router.parentPrefix + "/<${router.lookupSegment}${lookup}>/").removePrefix("/")
    }

    /**
     * Scans every .py page for calls of the form x.register(...) and x.registry.extend(y.registry)
     * that target this router.
     */
    private fun collectRegistrations(
        pageIndex: PageIndex,
        router: DrfRouter,
        visited: MutableSet<String> = HashSet(),
    ): List<RouterRegistration> {
        // visited is shared across the extend recursion. Routers that extend each other are each
        // scanned once, and any repeat contributes nothing.
        if (!visited.add(router.routerKey)) return emptyList()
        val registrations = ArrayList<RouterRegistration>()
        val extended = ArrayList<DrfRouter>()
        pageIndex.findPages { it.endsWith(".py") }.forEach { sourceFile ->
            sourceFile.tree.root().descendants()
                .filter { it.nodeType() == "call" }
                .forEach { node ->
                    val callee = node.child("function") ?: return@forEach
                    // Both forms of interest are method calls, so bare function calls are ignored.
                    if (callee.nodeType() != "attribute") return@forEach
                    val receiver = callee.child("object") ?: return@forEach
                    val member = callee.child("attribute")?.let { sourceFile.textOf(it) }
                    when (member) {
                        "register" -> {
                            // The receiver must resolve to this router's own name and defining
                            // file, not just have the same text.
                            if (isRouterReference(pageIndex, sourceFile, receiver, router)) {
                                val site = sourceFile.toCallSite(node) ?: return@forEach
                                registrations.add(
                                    RouterRegistration(
                                        AstHelper.argumentNode(sourceFile, site, 0, "prefix")?.let { AstHelper.stringValue(sourceFile, it) },
                                        AstHelper.argumentNode(sourceFile, site, 1, "viewset")
                                            ?.takeIf { it.nodeType() == "identifier" || it.nodeType() == "attribute" }
                                            ?.let(sourceFile::textOf),
                                        sourceFile,
                                        node,
                                        site,
                                    ),
                                )
                            }
                        }

                        "extend" -> {
                            // Matches router.registry.extend(...), where the receiver's own object
                            // must be this router.
                            if (receiver.nodeType() != "attribute") return@forEach
                            if (receiver.child("attribute")?.let { sourceFile.textOf(it) } != "registry") return@forEach
                            val extension = receiver.child("object") ?: return@forEach
                            if (!isRouterReference(pageIndex, sourceFile, extension, router)) return@forEach
                            // The first positional argument must itself be something.registry.
                            // That something is then resolved as another router.
                            val first = sourceFile.toCallSite(node)?.arguments
                                ?.firstOrNull { it.nodeType() != "keyword_argument" && it.isNamed }
                                ?: return@forEach
                            if (first.nodeType() != "attribute") return@forEach
                            if (first.child("attribute")?.let { sourceFile.textOf(it) } != "registry") return@forEach
                            val otherRouterNode = first.child("object") ?: return@forEach
                            val otherRouter = resolveRouter(pageIndex, sourceFile, sourceFile.textOf(otherRouterNode)) ?: return@forEach
                            extended.add(otherRouter)
                        }
                    }
                }
        }
        // Registrations from extended routers are appended after this router's own, in the order
        // the extend calls were found.
        extended.forEach { registrations.addAll(collectRegistrations(pageIndex, it, visited)) }
        return registrations
    }

    /**
     * Returns whether a name or attribute in file refers to router's assignment.
     */
    private fun isRouterReference(
        pageIndex: PageIndex,
        file: SourceContext,
        node: SyntaxNode,
        router: DrfRouter,
    ): Boolean {
        if (node.nodeType() != "identifier" && node.nodeType() != "attribute") return false
        val name = file.textOf(node)
        // This cheap check on the last dotted segment runs before import resolution.
        if (name.substringAfterLast('.') != router.name) return false
        // The full dotted text is resolved, so module.router is followed to its defining file.
        // Both name and file must match.
        val import = ImportResolver.resolveImport(pageIndex, file, name) ?: return false
        return import.second == router.name && import.first.source.path == router.file.source.path
    }

    /**
     * nested selects parent resolution in resolveRouter, and root adds the api-root route.
     */
    private data class Kind(val nested: Boolean, val root: Boolean)

    // Classify a router name at the call site: DRF and drf-nested-routers
    // classes classify directly, first-party routers classify by the classes
    // they extend. root marks the DefaultRouter family (the root emits the
    // api-root route).
    private fun classifyRouter(pageIndex: PageIndex, file: SourceContext, calleeName: String, depth: Int): Kind? {
        val matcher = AppDetector.detect(file)
        val leaf = calleeName.substringAfterLast('.')
        /**
         * DefaultRouter is a root router and SimpleRouter is not.
         */
        if (matcher.matches(calleeName, frameworkPackages, routerClassNames)) {
            return Kind(nested = false, root = leaf == "DefaultRouter")
        }
        if (matcher.matches(calleeName, nestedFrameworkPackages, nestedRouterClassNames)) {
            return Kind(nested = true, root = leaf == "NestedDefaultRouter")
        }
        /**
         * A subclass of NestedMixin counts as nested but never as root on its own account.
         */
        if (matcher.matches(calleeName, nestedFrameworkPackages, setOf("NestedMixin"))) {
            return Kind(nested = true, root = false)
        }
        /**
         * This caps how deep a chain of first-party base classes is followed.
         */
        if (depth >= 8) return null
        val classResolution = AstHelper.resolveClass(pageIndex, file, calleeName)
        val resolved = if (classResolution != null && classResolution.second.nodeType() == "class_definition") classResolution else return null
        /**
         * Each base name is classified in the file that defines the subclass. Bases that are not
         * routers give null and drop out.
         */
        val kinds = AstHelper.baseNames(resolved.first, resolved.second).mapNotNull {
            classifyRouter(pageIndex, resolved.first, it, depth + 1)
        }
        /**
         * A class with no router base is not a router.
         */
        if (kinds.isEmpty()) return null
        // A subclass is nested, or a root router, when any of its router bases is.
        return Kind(kinds.any { it.nested }, kinds.any { it.root })
    }

    private fun isAssignment(node: SyntaxNode): Boolean =
        node.nodeType() == "assignment"

    /**
     * Empty parts are dropped. If nothing remains and base is non-empty, base is returned
     * unchanged, since resolveFullPrefix already ends it with "/". Otherwise, base
     * "a/<nested_1_pk>/" with parts "b" and slash "/" gives "a/<nested_1_pk>/b/".
     */
    private fun joinPath(base: String, trailingSlash: String, vararg parts: String): String =
        parts.filter { it.isNotEmpty() }.joinToString("/").let { suffix ->
            if (suffix.isEmpty() && base.isNotEmpty()) base else base + suffix + trailingSlash
        }

    /**
     * Returns the method node named after the action when the class body defines one. Otherwise it
     * returns the whole class pair.
     */
    private fun handlerOf(map: Map<String, SyntaxNode>, pair: Pair<SourceContext, SyntaxNode>, action: String): Pair<SourceContext, SyntaxNode> {
        val node = map[action]
        return if (node != null) pair.first to node else pair
    }

}
