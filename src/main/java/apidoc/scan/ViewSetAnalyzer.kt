package apidoc.scan

import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.DrfAction

/**
 * Reads DRF view classes: whether a class is a view, the standard actions it provides, the
 * custom `@action` methods, and (through [findLookupField] / [findSerializerClass] / [findQuerySetName])
 * the serializer and queryset a view uses, walking its base classes both in this file and
 * across files via [PageIndex].
 */
internal object ViewSetAnalyzer {
    /** Summary of what a view class provides. */
    class ViewInfo(
        /** Standard DRF actions it gets (`"list"`, `"retrieve"`, ...). */
        val actionNames: List<String>,
        /** HTTP verbs it serves (`mapping` entries), e.g. `["GET"]`. */
        val methodNames: List<String>,
        /** Custom `@action` methods. */
        val actions: List<DrfAction>,
        /** Whether the chain reaches a ViewSet base. */
        val isViewSet: Boolean,
        /** Base classes that could not be read, so their actions are missing. */
        val warnings: List<String>,
    )

    /**
     * Resolves a view class's actions, verbs and custom `@action` methods, via multiple-inheritance walk.
     * Returns null when no DRF view base is found.
     */
    fun analyzeViewSet(pageIndex: PageIndex, sc: SourceContext, classNode: SyntaxNode): ViewInfo? {
        val actions = linkedSetOf<String>()
        val verbs = linkedSetOf<String>()
        val customActions = ArrayList<DrfAction>()
        val warnings = ArrayList<String>()
        var foundView = false
        var foundViewSet = false

        for ((bsc, base) in resolveBaseClasses(pageIndex, sc, classNode)) {
            val resolver = AppDetector.detect(bsc)
            for ((name, _) in AstHelper.nameEntries(bsc, base)) {
                // A method named like a standard action in the class body counts as that action.
                if (name in standardActions) actions.add(name)
                // A method named like an HTTP verb (e.g. `get`) is listed as that verb in upper
                // case.
                if (name in AstHelper.mappingNames()) verbs.add(name.uppercase())
            }
            customActions += collectActions(bsc, base)

            for (baseName in AstHelper.baseNames(bsc, base)) {
                val resolved = AstHelper.resolveClass(pageIndex, bsc, baseName)
                // Bases resolved to a class in the project are walked by resolveBaseClasses.
                if (resolved?.second?.kind() == "class_definition") continue
                val qn = resolver.qualifiedNameOf(baseName)
                if (qn != null && qn.substringBefore('.') == "rest_framework") {
                    val simpleName = qn.substringAfterLast('.')
                    // Any known mixin or generic view counts as a view, so a class built only from
                    // `ListModelMixin` is still analyzed.
                    baseClassActions[simpleName]?.let { foundView = true; actions += it }
                    if (simpleName in viewSetBaseNames) foundViewSet = true
                    if (simpleName in apiViewBaseNames) foundView = true
                    continue
                }
                // These bases give no actions, so they are skipped without a warning.
                if (baseName in setOf("object", "ABC")) continue
                warnings += "Base $baseName is not read: actions it gives are not listed"
            }
        }

        if (!foundView && !foundViewSet) return null
        return ViewInfo(
            actionNames = standardActions.filter { it in actions },
            methodNames = verbs.toList(),
            actions = customActions.distinctBy { it.name },
            isViewSet = foundViewSet,
            warnings = warnings.distinct(),
        )
    }

    /** Returns the URL kwarg a view uses for its object (`pk`, `id`, ...). */
    fun findLookupField(pageIndex: PageIndex, sc: SourceContext, classNode: SyntaxNode): String {
        val chain = resolveBaseClasses(pageIndex, sc, classNode)
        // The field loop is outside the chain loop, so a `lookup_url_kwarg` on any base wins over
        // a `lookup_field` on the root class.
        for (field in listOf("lookup_url_kwarg", "lookup_field")) {
            for ((bsc, base) in chain) {
                val value = AstHelper.classAttribute(bsc, base, field)?.let { AstHelper.stringValue(bsc, it) }
                if (value != null) return value
            }
        }
        // Used when neither field is set anywhere in the chain or neither holds a string.
        return "pk"
    }

    /** Resolves the serializer a view uses from `serializer_class` anywhere in its chain. */
    fun findSerializerClass(pageIndex: PageIndex, sc: SourceContext, classNode: SyntaxNode): Pair<SourceContext, SyntaxNode>? {
        return resolveBaseClasses(pageIndex, sc, classNode).firstNotNullOfOrNull { (bsc, base) ->
            val valueNode = AstHelper.classAttribute(bsc, base, "serializer_class") ?: return@firstNotNullOfOrNull null
            // Only plain or dotted names are resolved; any other expression on a class is skipped
            // and the next base is tried.
            if (valueNode.kind() !in setOf("identifier", "attribute")) return@firstNotNullOfOrNull null
            AstHelper.resolveClass(pageIndex, bsc, bsc.textOf(valueNode))
        }?.takeIf { it.second.kind() == "class_definition" }
    }

    /** Returns the lowercased name behind a view's `queryset`, e.g. `thing` for `Thing.objects.all()`. */
    fun findQuerySetName(pageIndex: PageIndex, sc: SourceContext, classNode: SyntaxNode): String? {
        for ((bsc, base) in resolveBaseClasses(pageIndex, sc, classNode)) {
            val valueNode = AstHelper.classAttribute(bsc, base, "queryset") ?: continue
            queryNameOf(bsc, valueNode)?.let { return it }
        }
        return null
    }

    /** Extracts the base name from `queryset = Thing.objects.all()` style expressions. */
    private fun queryNameOf(sc: SourceContext, expr: SyntaxNode): String? {
        // Follows calls and attributes down to the leftmost name, e.g. `Thing.objects.all()` ->
        // `Thing.objects.all` -> `Thing.objects` -> `Thing`, giving "thing".
        var e: SyntaxNode = expr
        while (e.kind() == "call" || e.kind() == "attribute") {
            e = if (e.kind() == "call") e.child("function") ?: return null else e.child("object") ?: return null
        }
        if (e.kind() != "identifier") return null
        return sc.textOf(e).lowercase()
    }

    /**
     * Flattens `classNode` and the classes reachable from it by resolving its bases (cycle-safe,
     * bounded). Returns the class nodes, root first.
     */
    private fun resolveBaseClasses(
        pageIndex: PageIndex,
        sc: SourceContext,
        classNode: SyntaxNode,
    ): List<Pair<SourceContext, SyntaxNode>> {
        val found = ArrayList<Pair<SourceContext, SyntaxNode>>()
        var queue: List<Pair<SourceContext, SyntaxNode>> = listOf(sc to classNode)
        // Walks at most 6 levels of bases. Classes deeper than that are never listed, so their
        // fields and actions are not seen.
        repeat(6) {
            val next = ArrayList<Pair<SourceContext, SyntaxNode>>()
            for ((csc, cn) in queue) {
                // Comparing nodes by identity makes cycles and diamond inheritance safe: a class
                // reached twice is listed once, at its first (shallowest) position.
                if (found.any { it.second === cn }) continue
                found += csc to cn
                AstHelper.baseNames(csc, cn).mapNotNull { AstHelper.resolveClass(pageIndex, csc, it) }
                    .filterTo(next) { it.second.kind() == "class_definition" }
            }
            if (next.isEmpty()) return found
            queue = next
        }
        return found
    }

    /**
     * Finds methods decorated with `@action(...)` or `@<name>.mapping.<verb>`; the latter merges
     * its verb onto the action named `<name>`.
     */
    private fun collectActions(sc: SourceContext, classNode: SyntaxNode): List<DrfAction> {
        val matcher = AppDetector.detect(sc)
        val result = LinkedHashMap<String, DrfAction>()
        val mappings = HashMap<String, MutableList<String>>()
        val body = classNode.child("body")?.children() ?: return result.values.toList()
        for (decorated in body.filter { it.kind() == "decorated_definition" }) {
            val fn = decorated.child("definition")?.takeIf { it.kind() == "function_definition" } ?: continue
            val funcName = fn.child("name")?.let { sc.textOf(it) } ?: continue
            for (decorator in decorated.children().filter { it.kind() == "decorator" }) {
                val expr = decorator.expression() ?: continue
                val site: CallSite? = if (expr.kind() == "call") toCallSite(sc, expr) else null
                val target = (if (expr.kind() == "call") expr.child("function") else expr) ?: continue
                val callee = sc.textOf(target)

                val dotted = callee.split('.')
                // `@things.mapping.post` adds POST to the `things` action. Verbs are merged only
                // at the end, so it works whatever the decorator order, but it is dropped when no
                // `@action` method has that name.
                if (dotted.size == 3 && dotted[1] == "mapping" && dotted[2] in AstHelper.mappingNames()) {
                    mappings.getOrPut(dotted[0]) { ArrayList() } += dotted[2].uppercase()
                    continue
                }

                if (site == null) continue
                if (!matcher.matches(callee, setOf("rest_framework"), setOf("action"))) continue
                // An action without a literal boolean `detail` is not listed.
                val detail = DrfSchemaBuilder.parseBoolean(findKeywordArgument(sc, site, "detail")) ?: continue
                // A missing `methods`, or one that is not a string list, gives GET.
                val methods = findKeywordArgument(sc, site, "methods")?.let { node ->
                    AstHelper.stringList(sc, node)?.map { it.uppercase() } ?: listOf("GET")
                } ?: listOf("GET")
                val urlPath = findKeywordArgument(sc, site, "url_path")?.let { AstHelper.stringValue(sc, it) } ?: funcName
                // Default replaces underscores, e.g. `set_password` -> `set-password`.
                val urlName = findKeywordArgument(sc, site, "url_name")?.let { AstHelper.stringValue(sc, it) }
                    ?: funcName.replace('_', '-')

                // A later method with the same name replaces an earlier one.
                result[funcName] = DrfAction(
                    name = funcName,
                    detail = detail,
                    methods = methods,
                    urlPath = urlPath,
                    urlName = urlName,
                    source = sc,
                    function = fn,
                )
            }
        }
        return result.values.map { a ->
            val extra = mappings[a.name]
            // Mapped verbs go after the action's own, with duplicates removed.
            if (extra == null) a else a.copy(methods = (a.methods + extra).distinct())
        }
    }

    private val standardActions = listOf("list", "create", "retrieve", "update", "partial_update", "destroy")

    /** The verb DRF uses for each standard action. */
    val methodByAction = mapOf(
        "list" to "GET", "create" to "POST", "retrieve" to "GET",
        "update" to "PUT", "partial_update" to "PATCH", "destroy" to "DELETE",
    )

    private val viewSetBaseNames = setOf("ViewSet", "GenericViewSet", "ModelViewSet", "ReadOnlyModelViewSet", "ViewSetMixin")
    /**
     * Includes the ViewSet names, so a ViewSet base also sets `foundView`.
     */
    private val apiViewBaseNames = setOf("APIView", "GenericAPIView") + viewSetBaseNames

    /** Mixin/class -> standard actions it contributes. */
    private val baseClassActions = mapOf(
        "ModelViewSet" to standardActions,
        "ReadOnlyModelViewSet" to listOf("list", "retrieve"),
        "ListModelMixin" to listOf("list"),
        "CreateModelMixin" to listOf("create"),
        "RetrieveModelMixin" to listOf("retrieve"),
        "UpdateModelMixin" to listOf("update", "partial_update"),
        "DestroyModelMixin" to listOf("destroy"),
        "CreateAPIView" to listOf("create"),
        "ListAPIView" to listOf("list"),
        "RetrieveAPIView" to listOf("retrieve"),
        "DestroyAPIView" to listOf("destroy"),
        "UpdateAPIView" to listOf("update", "partial_update"),
        "ListCreateAPIView" to listOf("list", "create"),
        "RetrieveUpdateAPIView" to listOf("retrieve", "update", "partial_update"),
        "RetrieveDestroyAPIView" to listOf("retrieve", "destroy"),
        "RetrieveUpdateDestroyAPIView" to listOf("retrieve", "update", "partial_update", "destroy"),
    )
}
