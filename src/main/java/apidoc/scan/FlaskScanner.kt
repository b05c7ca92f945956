/*
 * Scans Python modules that import flask and turns route decorators and add_url_rule calls into
 * endpoints on a ScanResultBuilder. A first pass records every Flask(...) and Blueprint(...)
 * assignment under a "path:name" key, along with each blueprint's own url_prefix. A second pass
 * turns register_blueprint calls into parent-to-child edges, so that PythonMounts can compose
 * prefixes from the root apps downward. A last pass resolves each route receiver to its key and
 * prefixes, then emits endpoints, or a diagnostic when the rule, methods or registration cannot be
 * resolved.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.PythonMounts

class FlaskScanner : ApiScanner {
    override val framework = "flask"

    /** Python files that [AppDetector] ties to Flask. */
    override fun accepts(module: SourceContext): Boolean =
        module.source.path.endsWith(".py") &&
            AppDetector.importsFramework(module, frameworkModules)

    /**
     * The passes depend on their order: keys must exist before edges are resolved, and edges
     * before mounts, because resolveKey and resolveMounts read these collections as they stand.
     */
    override fun scan(index: PageIndex): ApiScan {
        val builder = ScanResultBuilder(
            framework,
            listOf("Automatic HEAD and OPTIONS are not expanded"),
        )
        // Only accepted modules take part, so apps, blueprints and registrations in other files
        // are never keyed and their uses fall through to IMPORTED_BLUEPRINT or are skipped.
        val modules = index.pages.filter { accepts(it) }

        val applicationKeys = mutableSetOf<String>()
        // The value is "" when url_prefix is absent or None, and null when it is present but not a
        // literal string. For example, bp = Blueprint("api", __name__, url_prefix="/api") in
        // app/api.py maps "app/api.py:bp" to "/api".
        val blueprintPrefixes = mutableMapOf<String, String?>()
        modules.forEach { module ->
            val detector = AppDetector.detect(module)
            for ((name, _) in AstHelper.findClasses(module, detector, frameworkModules, setOf("Flask"))) {
                applicationKeys += "${module.source.path}:$name"
            }
            for ((name, site) in AstHelper.findClasses(
                module,
                detector,
                frameworkModules,
                setOf("Blueprint"),
            )) {
                val prefixNode = findKeywordArgument(module, site, "url_prefix")
                blueprintPrefixes["${module.source.path}:$name"] =
                    if (prefixNode == null || prefixNode.type == "none") {
                        ""
                    } else {
                        AstHelper.stringValue(module, prefixNode)
                    }
            }
        }

        // Follows the name through imports to the module and name that define it, and keeps the
        // key only if the first pass recorded it as an app or blueprint; any other receiver yields
        // null.
        fun resolveKey(module: SourceContext, name: String): String? {
            val resolved = ImportResolver.resolveImport(index, module, name) ?: return null
            val key = "${resolved.first.source.path}:${resolved.second}"
            return key.takeIf { it in applicationKeys || it in blueprintPrefixes }
        }

        // Each register_blueprint call whose receiver and blueprint both resolve becomes one edge;
        // calls on unknown objects produce a diagnostic and no edge.
        val edges = modules.flatMap { module ->
            module.tree.root.descendants()
                .filter { it.type == "call" }
                .mapNotNull(module::toCallSite)
                .filter { it.name == "register_blueprint" }
                .mapNotNull { site ->
                    val parent = site.receiver?.let { resolveKey(module, it) }
                    // The blueprint is taken from the first positional argument or the blueprint
                    // keyword.
                    val child = AstHelper.argumentNode(module, site, 0, "blueprint")
                        ?.let { resolveKey(module, module.textOf(it)) }
                    if (parent == null || child == null) {
                        builder.addDiagnostic(
                            module,
                            site.node,
                            "IMPORTED_BLUEPRINT",
                            "Flask blueprint or the app it is registered on is not declared in this folder; its endpoints may be missing.",
                        )
                        return@mapNotNull null
                    }
                    // A url_prefix given at registration replaces the blueprint's declared one;
                    // without it the declared prefix is used, which is null when that prefix was
                    // not literal.
                    val prefixNode = findKeywordArgument(module, site, "url_prefix")
                    PythonMounts.Edge(
                        parent,
                        child,
                        if (prefixNode == null) {
                            blueprintPrefixes[child]
                        } else {
                            AstHelper.stringValue(module, prefixNode)
                        },
                    )
                }
                .toList()
        }
        // Apps not registered under another app are roots with an empty prefix.
        val mounts = PythonMounts(
            applicationKeys.filter { key -> edges.none { it.child == key } }
                .associateWith { "" },
            edges,
        )
        // Returns null when the receiver is not a known app or blueprint, so decorators on other
        // objects are skipped silently. A mounted key gets its composed prefixes with no warning.
        // An unmounted blueprint with a literal prefix gets that prefix plus a warning. Any other
        // key gets no prefixes and no warning, because the elvis operator covers both a missing
        // key and a null value.
        fun resolveMounts(
            module: SourceContext,
            name: String,
        ): Pair<List<String>, List<String>>? {
            val key = resolveKey(module, name) ?: return null
            if (mounts.isMounted(key)) return mounts.resolveMounts(key) to emptyList()
            val fallback = blueprintPrefixes[key] ?: return emptyList<String>() to emptyList()
            return listOf(fallback) to listOf(
                "Blueprint $name is not registered on an app in this folder; its path is relative to where it is registered",
            )
        }

        // Without a methods keyword the result is GET. A list that is not literal, or that holds
        // any name outside HttpPaths.httpMethods, yields null. For example, methods=["get",
        // "Post"] gives ["GET", "POST"].
        fun routeMethods(module: SourceContext, site: CallSite): List<String>? {
            val methodsNode = findKeywordArgument(module, site, "methods")
                ?: return listOf("GET")
            val methods = AstHelper.stringList(module, methodsNode)
                ?.map { it.uppercase() } ?: return null
            return methods.takeIf {
                it.all { method -> method.lowercase() in HttpPaths.httpMethods }
            }
        }

        modules.forEach { module ->
            module.tree.root.descendants()
                .filter { it.type == "decorated_definition" }
                .forEach { decorated ->
                    val function = decorated.field("definition") ?: return@forEach
                    // Each decorator is handled on its own, so a function stacked under two route
                    // decorators gets endpoints from both.
                    decorated.children.filter { it.type == "decorator" }.forEach decorator@{ decorator ->
                        val call = decorator.children.firstOrNull()?.takeIf { it.type == "call" }
                            ?: return@decorator
                        val site = module.toCallSite(call) ?: return@decorator
                        // Both @x.route(...) and shortcut decorators such as @x.get(...) are
                        // accepted; the shortcut's name supplies its single method, so @bp.post
                        // gives POST.
                        if (site.name != "route" && site.name !in HttpPaths.httpMethods) return@decorator
                        val receiver = site.receiver ?: return@decorator
                        val (prefixes, warnings) = resolveMounts(module, receiver) ?: return@decorator
                        val pathNode = AstHelper.argumentNode(module, site, 0, "rule")
                        val pathValue = AstHelper.stringValue(module, pathNode)
                        val methods = if (site.name == "route") {
                            routeMethods(module, site)
                        } else {
                            listOf(site.name.uppercase())
                        }
                        if (pathValue == null || methods == null) {
                            builder.addDiagnostic(
                                module,
                                decorator,
                                "UNRESOLVED_ROUTE",
                                "Flask rule or methods are not literal; omitted.",
                            )
                            return@decorator
                        }
                        // The decorated node is the endpoint's location, and the module paired
                        // with the function definition identifies the handler.
                        builder.addEndpoints(
                            module,
                            decorated,
                            methods,
                            prefixes,
                            pathValue,
                            RoutePathParser::parse,
                            module to function,
                            warnings,
                        )
                    }
                }
            // add_url_rule reads the rule from position 0 or the rule keyword, and the view from
            // position 2 or the view_func keyword.
            module.tree.root.descendants()
                .filter { it.type == "call" }
                .mapNotNull(module::toCallSite)
                .filter { it.name == "add_url_rule" }
                .forEach site@{ site ->
                    val receiver = site.receiver ?: return@site
                    val (prefixes, warnings) = resolveMounts(module, receiver) ?: return@site
                    val pathNode = AstHelper.argumentNode(module, site, 0, "rule")
                    val pathValue = AstHelper.stringValue(module, pathNode)
                    val viewNode = AstHelper.argumentNode(module, site, 2, "view_func")
                    // The value is set only for a call of the form X.as_view(...); for
                    // view_func=ItemView.as_view("item") it is "ItemView".
                    val viewClassName = viewNode
                        ?.takeIf { it.type == "call" }
                        ?.let { module.toCallSite(it) }
                        ?.takeIf { it.name == "as_view" }
                        ?.receiver
                    // Falls back to a plain identifier or attribute view reference, and resolves
                    // the chosen name to a definition and its module.
                    val viewClassResolution = (
                        viewClassName ?: viewNode
                            ?.takeIf { it.type == "identifier" || it.type == "attribute" }
                            ?.let { module.textOf(it) }
                        )?.let { AstHelper.resolveClass(index, module, it) }
                    // Literal methods first, then the view class's own, then GET for plain view functions.
                    val methods = findKeywordArgument(module, site, "methods")?.let { routeMethods(module, site).orEmpty() }
                        ?: viewClassResolution
                            ?.takeIf { viewClassName != null && it.second.type == "class_definition" }
                            ?.let { classViewMethods(it.first, it.second) }
                        ?: listOf("GET").takeIf { viewClassName == null }
                    // An empty list, such as a class with methods = [] or a methods keyword that is
                    // not literal, is reported rather than emitted. A view class that cannot be
                    // resolved also reaches here, because GET applies only when there is no as_view call.
                    if (pathValue == null || methods.isNullOrEmpty()) {
                        builder.addDiagnostic(
                            module,
                            site.node,
                            "UNRESOLVED_ROUTE",
                            "Flask rule, methods or view class are not literal or not declared in this folder; omitted.",
                        )
                        return@site
                    }
                    builder.addEndpoints(
                        module,
                        site.node,
                        methods,
                        prefixes,
                        pathValue,
                        RoutePathParser::parse,
                        viewClassResolution,
                        warnings,
                    )
                }
        }
        return builder.toScan()
    }

    /**
     * A methods class attribute wins: its literal strings are uppercased, or the result is null if
     * it is not a literal list. Otherwise the result is the first element of each class method
     * entry, or null when the class has none.
     */
    private fun classViewMethods(module: SourceContext, classNode: SyntaxNode): List<String>? {
        AstHelper.classAttribute(module, classNode, "methods")?.let { node ->
            return AstHelper.stringList(module, node)?.map { it.uppercase() }
        }
        val entries = AstHelper.classMethodEntries(module, classNode)
        return entries.map { it.first }.ifEmpty { null }
    }

    private companion object {
        /**
         * accepts and the class lookups both use this set, so only names tied to the flask module
         * count.
         */
        private val frameworkModules = setOf("flask")
    }
}
