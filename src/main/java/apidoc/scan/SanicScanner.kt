/*
 * Turns the route declarations of Python modules that import sanic into an ApiScan. A first pass
 * keys Sanic apps, Blueprints and group() results as "path:name"; the apps become roots and the
 * other two get their url_prefix. A second pass builds mount edges from group arguments and from
 * `.blueprint(...)` calls. PythonMounts combines those edges into the prefixes for each route's
 * receiver. A last pass turns decorator routes and `add_route`/`add_websocket_route` calls into
 * endpoints and sockets.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.PythonMounts
import com.altatix.apidoc.language.python.PythonMounts.Edge
import com.altatix.apidoc.language.python.PythonPath

/**
 * Scans Sanic applications: decorator routes, `app.add_route(view,
 * path)` and websockets, blueprint registrations and `@bp.route`
 * (mount-aware).
 */
class SanicScanner : ApiScanner {

  override val framework: String = "sanic"

  /**
   * Both conditions must hold; scan reuses this check to pick its modules, so a non-.py page is
   * never scanned.
   */
  override fun accepts(m: SourceContext): Boolean =
    m.source.path.endsWith(".py") && AppDetector.importsFramework(m, FRAMEWORK_NAMES)

  /** Functional heart of the Sanic scan; see the companion for helpers. */
  override fun scan(pages: PageIndex): ApiScan {
    // The second argument is a fixed limitation note attached to the result.
    val builder = ScanResultBuilder(
      framework,
      listOf("Middleware, signals and response schemas are not resolved"),
    )
    val modules = pages.pages.filter { accepts(it) }
    val detectors = modules.associateWith { AppDetector.detect(it) }
    val registered = LinkedHashSet<String>()
    // Maps each Blueprint or group key to its prefix; the value is null when the prefix expression
    // is not a literal stringValue can read.
    val mountMap = LinkedHashMap<String, String?>()
    val groupCalls = LinkedHashMap<String, Pair<SourceContext, CallSite>>()
    for (m in modules) {
      val detection = detectors.getValue(m)
      for ((name) in AstHelper.findClasses(m, detection, FRAMEWORK_NAMES, setOf("Sanic"))) {
        registered += "${m.source.path}:$name"
      }
      // Blueprints carry their own path prefix.
      for ((name, site) in AstHelper.findClasses(m, detection, FRAMEWORK_NAMES, setOf("Blueprint"))) {
        mountMap["${m.source.path}:$name"] = prefixOf(m, AstHelper.argumentNode(m, site, 1, "url_prefix"))
      }
      // Blueprint.group() collects blueprints under a prefix.
      for ((name, site) in AstHelper.findClasses(m, detection, FRAMEWORK_NAMES, setOf("group"))) {
        // Group prefixes are read only from the url_prefix keyword, so group(bp1, bp2) has no
        // prefix ("").
        mountMap["${m.source.path}:$name"] = prefixOf(m, findKeywordArgument(m, site, "url_prefix"))
        // Kept so the group's positional arguments can be turned into edges once every module's
        // keys are known.
        groupCalls["${m.source.path}:$name"] = m to site
      }
    }

    // Blueprints passed to a group are mounted under it.
    val edges = mutableListOf<Edge>()
    for ((group, value) in groupCalls) {
      val (m, site) = value
      for (arg in site.arguments) {
        // Only names and dotted references can be resolved; literals or nested calls passed to
        // group() are skipped.
        if (arg.type() != "identifier" && arg.type() != "attribute") continue
        val target = resolveQualifiedName(m, pages, registered, mountMap, m.textOf(arg)) ?: continue
        // The edge carries the child's own prefix, or null if that prefix was not a literal.
        edges += Edge(group, target, mountMap[target])
      }
    }
    for (m in modules) {
      for (blueprintCall in m.tree.root().descendants()
        .filter { it.type() == "call" }
        .mapNotNull { toCallSite(m, it) }
        .filter { it.name == "blueprint" }) {
        // A bare `blueprint(...)` call with no receiver has no parent to mount under, so it is
        // skipped.
        val ref = blueprintCall.receiver ?: continue
        val parent = resolveQualifiedName(m, pages, registered, mountMap, ref) ?: continue
        // Keyword arguments are passed over to find the first positional one; `app.blueprint([bp1,
        // bp2])` gives two targets, `app.blueprint(bp)` gives one.
        val firstArg = blueprintCall.arguments.firstOrNull { it.type() != "keyword_argument" } ?: continue
        val targets = if (firstArg.type() == "list" || firstArg.type() == "tuple") {
          firstArg.children().filter { !it.isExtra }
        } else {
          listOf(firstArg)
        }
        // blueprint(children, url_prefix=...) overrides the child's own prefix.
        val override = findKeywordArgument(m, blueprintCall, "url_prefix")
        for (arg in targets) {
          val child = resolveQualifiedName(m, pages, registered, mountMap, m.textOf(arg)) ?: continue
          // Example: a Blueprint made with url_prefix="/a" and registered by `app.blueprint(bp,
          // url_prefix="/v1")` gets an edge prefix of "/v1", not "/a".
          edges += Edge(parent, child, if (override == null) mountMap[child] else prefixOf(m, override))
        }
      }
    }
    // Every app is a root with prefix "", so blueprint prefixes resolve relative to the app.
    val mounts = PythonMounts(registered.associateWith { "" }, edges)

    for (m in modules) {
      // Decorator routes.
      for (d in m.tree.root().descendants().filter { it.type() == "decorated_definition" }) {
        val fn = d.child("definition") ?: continue
        for (decorator in d.children().filter { it.type() == "decorator" }) {
          val expr = decorator.children().firstOrNull() ?: continue
          if (expr.type() != "call") continue
          val site = toCallSite(m, expr) ?: continue
          // Method-named decorators such as `@bp.get(...)` and the generic `route` and `websocket`
          // decorators qualify; any other decorator call is ignored.
          if (site.name !in ROUTE_METHOD_NAMES && site.name !in setOf("route", "websocket")) continue
          // A decorator without a receiver, or one whose receiver is not a known app, Blueprint or
          // group, is skipped without a diagnostic.
          val (prefixes, notes) = resolveMount(m, mounts, mountMap, pages, registered, site.receiver ?: continue)
            ?: continue
          val path = AstHelper.stringValue(m, AstHelper.argumentNode(m, site, 0, "uri"))
          if (path == null) {
            builder.addDiagnostic(m, decorator, "UNRESOLVED_ROUTE", "Sanic route path is not a literal; omitted.")
            continue
          }
          when (site.name) {
            "websocket" -> builder.addSockets(m, decorator, prefixes, path, Companion::convertPath, m to fn)
            "route" -> {
              // `@app.route` with no readable methods list defaults to GET only.
              val methods = AstHelper.stringList(m, findKeywordArgument(m, site, "methods")) ?: listOf("GET")
              builder.addEndpoints(m, decorator, methods, prefixes, path, Companion::convertPath, m to fn, notes)
            }
            else -> builder.addEndpoints(m, decorator, listOf(site.name), prefixes, path, Companion::convertPath, m to fn, notes)
          }
        }
      }
      // Imperative routes: app.add_route(view, path) and websockets.
      for (site in m.tree.root().descendants().filter { it.type() == "call" }
        .mapNotNull { toCallSite(m, it) }
        .filter { it.name == "add_route" || it.name == "add_websocket_route" }) {
        // The same receiver resolution as for decorators, so `add_route` on an unknown object is
        // dropped.
        val (prefixes, notes) = resolveMount(m, mounts, mountMap, pages, registered, site.receiver ?: continue) ?: continue
        val path = AstHelper.stringValue(m, AstHelper.argumentNode(m, site, 1, "uri"))
        val handler = AstHelper.argumentNode(m, site, 0, "handler")
        if (path == null || handler == null) {
          builder.addDiagnostic(m, site.node, "UNRESOLVED_ROUTE", "Sanic route path or handler is not a literal; omitted.")
          continue
        }
        // For `add_route(MyView.as_view(), "/x")` this yields the call site whose receiver is
        // MyView; for a plain function handler it stays null.
        val view = handler.takeIf { it.type() == "call" }?.let { toCallSite(m, it) }?.takeIf { it.name == "as_view" }
        val handlerText = view?.receiver ?: m.textOf(handler)
        val target = AstHelper.resolveClass(pages, m, handlerText)
        if (site.name == "add_websocket_route") {
          builder.addSockets(m, site.node, prefixes, path, Companion::convertPath, target)
        } else {
          // Methods come from the methods keyword when present, else from the class's method
          // entries (only when as_view was used on a resolved class), else GET.
          val methods = AstHelper.stringList(m, findKeywordArgument(m, site, "methods"))
            ?: target?.takeIf { view?.receiver != null && it.second.type() == "class_definition" }
              ?.let { (source, cls) -> AstHelper.classMethodEntries(source, cls).map { it.first } }
            ?: listOf("GET")
          builder.addEndpoints(m, site.node, methods, prefixes, path, Companion::convertPath, target, notes)
        }
      }
    }
    return builder.toScan()
  }

  companion object {

    private val FRAMEWORK_NAMES = setOf("sanic")

    private val ROUTE_METHOD_NAMES = HttpPaths.httpMethods

    /** Parses a Sanic route path. */
    private fun convertPath(path: String): PythonPath? =
      RoutePathParser.parseWithSyntax(path, angle = true)

    /**
     * A missing or `None` url_prefix means no prefix (""). Any other expression yields whatever
     * stringValue returns for it, so a non-literal prefix can leave a null entry.
     */
    private fun prefixOf(m: SourceContext, expression: SyntaxNode?): String? =
      if (expression != null && expression.type() != "none") AstHelper.stringValue(m, expression) else ""

    /** Resolves a mount/blueprint reference to its registration key. */
    private fun resolveQualifiedName(
      m: SourceContext,
      pages: PageIndex,
      registered: Set<String>,
      mountMap: Map<String, String?>,
      qualified: String,
    ): String? {
      // An unresolved import or name makes the whole reference unresolvable.
      val (target, name) = ImportResolver.resolveImport(pages, m, qualified) ?: return null
      val key = "${target.source.path}:$name"
      // Returns the key only for a known app, Blueprint or group, so references to other objects
      // give null and their callers skip them.
      return key.takeIf { it in registered || it in mountMap }
    }

    private fun resolveMount(
      m: SourceContext,
      mounts: PythonMounts,
      mountMap: Map<String, String?>,
      pages: PageIndex,
      registered: Set<String>,
      ref: String,
    ): Pair<List<String>, List<String>>? {
      val mount = resolveQualifiedName(m, pages, registered, mountMap, ref) ?: return null
      // A reference reachable through mount edges gets all of its resolved prefixes and no notes.
      if (mounts.isMounted(mount)) {
        return mounts.resolveMounts(mount) to emptyList()
      }
      // An unmounted Blueprint with a literal prefix keeps that prefix plus a note; anything else
      // gets no prefix and no notes.
      return mountMap[mount]?.let { listOf(it) to listOf("Blueprint $ref is not registered on an app in this folder; its path is relative to where it is registered") }
        ?: (emptyList<String>() to emptyList())
    }
  }
}
