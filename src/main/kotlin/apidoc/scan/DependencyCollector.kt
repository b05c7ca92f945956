/*
 * Reads FastAPI dependency declarations into ApiDependency trees. collect handles a
 * `dependencies=` list and collectFromFunction handles a function's parameters. Both reach
 * dependencyOf, which resolves the callable through locate. For a function, or a class's
 * `__init__` or an instance's `__call__`, it reads that function's parameters again through
 * readFunction, which recurses into nested dependencies. The seen set holds the functions already
 * on the current chain, so a cycle ends with a note instead of endless recursion.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDependency
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.FastApiBinding

/**
 * Reads FastAPI dependencies: `Depends(f)` and `Security(f, scopes=[...])` in a `dependencies=`
 * list or on a function's parameters, with what each dependency reads from the request and the
 * dependencies it has itself.
 */
class DependencyCollector(private val context: PageIndex) {
    /** The dependencies of a `[Depends(f), ...]` list declared at [scope]; anything else gives none. */
    fun collect(source: SourceContext, node: SyntaxNode?, scope: String, pathParams: Set<String>): List<ApiDependency> {
        // `&&` binds tighter than `||`, so null or any node other than a list or tuple gives an
        // empty list.
        if (node == null || node.type != "list" && node.type != "tuple") return emptyList()
        // Elements that are not calls are dropped. The callee's last dotted segment must be a
        // dependency marker, so a qualified call and a bare call match alike.
        return node.children.mapNotNull { source.toCallSite(it) }
            .filter { it.name.substringAfterLast('.') in FastApiBinding.dependencyMarkers }
            .map { dependencyOf(source, it, scope, null, "", pathParams, emptySet()) }
    }

    /** The dependencies on the parameters of [definition], and the request values those parameters read. */
    fun collectFromFunction(file: SourceContext, definition: SyntaxNode, pathParams: Set<String>): Pair<List<ApiDependency>, List<ApiParameter>> =
        readFunction(file, definition, pathParams, emptySet())

    private fun readFunction(
        file: SourceContext, definition: SyntaxNode, pathParams: Set<String>, seen: Set<SyntaxNode>,
    ): Pair<List<ApiDependency>, List<ApiParameter>> {
        // Type names are summarized relative to this file's path, and the "type" key of the
        // resulting map drives the scalar and object tests below.
        val resolve = { typeName: String -> context.summarize(typeName, file.source.path) }
        val scalar = { typeName: String -> resolve(typeName)["type"] in setOf("string", "integer", "number", "boolean") }
        val objectType = { typeName: String -> resolve(typeName)["type"] == "object" }
        val dependencies = mutableListOf<ApiDependency>()
        val reads = mutableListOf<ApiParameter>()
        for (parameter in definition.childByFieldName("parameters")?.children.orEmpty()) {
            // A parameter that FastApiBinding maps to neither a field nor a dependency is ignored.
            when (val binding = FastApiBinding.from(file, parameter, pathParams, scalar, objectType)) {
                is FastApiBinding.Field -> reads += ApiParameter(binding.name, binding.location, binding.required, resolve(binding.type))
                is FastApiBinding.Dependency ->
                    dependencies += dependencyOf(file, binding.call, "parameter", binding.name, binding.type, pathParams, seen)
                else -> Unit
            }
        }
        return dependencies to reads
    }

    /**
     * One dependency. Its callable is the first argument, or for a bare `Depends()` the
     * parameter's [type]. A callable defined outside the project is "external"; one that is not
     * a function or class of the project is "unresolved".
     */
    private fun dependencyOf(
        file: SourceContext, call: CallSite, scope: String, parameter: String?, type: String,
        pathParams: Set<String>, seen: Set<SyntaxNode>,
    ): ApiDependency {
        val security = call.name.substringAfterLast('.') == "Security"
        // Elements of `scopes` that are not string literals are dropped, and a missing `scopes`
        // keyword gives an empty list.
        val scopes = findKeywordArgument(file, call, "scopes")?.children.orEmpty().mapNotNull { file.stringLiteralValue(it) }
        // The first positional argument is the callable, else the `dependency=` keyword. With
        // neither, the parameter's type name stands in for both name and reference.
        val target = call.arguments.firstOrNull { it.type != "keyword_argument" } ?: findKeywordArgument(file, call, "dependency")
        // An instance such as `HTTPBearer()` or `Checker("admin")` is named by its class.
        val callee = target?.let { file.toCallSite(it)?.node?.childByFieldName("function") ?: it }
        val name = target?.let(file::textOf) ?: type
        val reference = callee?.let(file::textOf) ?: type
        val base = ApiDependency(name, "unresolved", scope, parameter, security, scopes)
        // This fails when the callee is something other than a name or attribute, such as a lambda
        // or a subscript, or when there is no reference text at all.
        if (callee != null && callee.type != "identifier" && callee.type != "attribute" || reference.isEmpty()) {
            return base.copy(note = "Dependency $name is not a named function or class")
        }
        val (page, definition, instance) = locate(file, reference, target != callee)
            ?: return base.copy(kind = "external", note = "Dependency $reference is defined outside the project")
        // A definition of null means the name reached a project page but not a function or class
        // there, including after locate's one followed assignment.
        definition ?: return base.copy(note = "Dependency $reference is not a function or class of the project")
        val isClass = definition.type == "class_definition"
        // A class is called through __init__, an instance of it through __call__.
        val method = if (instance) "__call__" else "__init__"
        val function = if (!isClass) definition else
            AstHelper.handlerMethods(page, definition).lastOrNull { it.first == method }?.second
        val found = base.copy(kind = if (isClass) "class" else "function", source = page.evidenceOf(definition))
        if (function == null) return found
        // Recursion stops when this function node is already on the chain that led here.
        if (function in seen) return found.copy(note = "Dependency $name depends on itself")
        // seen grows only along this branch, so a function used by two sibling dependencies is
        // read under each of them.
        val (nested, reads) = readFunction(page, function, pathParams, seen + function)
        return found.copy(reads = reads, dependencies = nested)
    }

    /**
     * The page and function or class [reference] names from [file], and whether the dependency is
     * an [instance] of it; a module-level `scheme = Scheme(...)` is followed once to its class.
     * Null when the name leaves the project.
     */
    private fun locate(file: SourceContext, reference: String, instance: Boolean, hops: Int = 0): Triple<SourceContext, SyntaxNode?, Boolean>? {
        // A direct function or class definition found through the imports takes priority.
        AstHelper.resolveClass(context, file, reference)?.let { return Triple(it.first, it.second, instance) }
        val (page, symbol) = ImportResolver.resolveImport(context, file, reference) ?: return null
        val assigned = page.tree.root().children.map(AstHelper::unwrapStatement)
            .lastOrNull { it.type == "assignment" && it.childByFieldName("left")?.let(page::textOf) == symbol }
            ?.childByFieldName("right")?.let { page.toCallSite(it) }?.node?.childByFieldName("function")
        // Only one hop is taken. A module-level name assigned a call is followed once to its
        // callee, and a second hop, or the lack of such an assignment, returns the page with no
        // definition.
        if (assigned == null || hops > 0) return Triple(page, null, instance)
        // The followed callee is marked as an instance, so dependencyOf then looks for `__call__`
        // rather than `__init__`.
        return locate(page, page.textOf(assigned), true, hops + 1)
    }
}
