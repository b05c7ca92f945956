/*
 * Readers of Python syntax shared by the Python scanners, working on nodes through field and
 * child-type lookups. findClasses finds framework application objects through an AppDetector. The
 * argument and string-literal readers extract constant call arguments. resolveClass and
 * resolveResource follow names through ImportResolver to their definitions, and the class-body
 * helpers unwrap statements to list methods, attributes, verb responders and base classes. None of
 * them keeps state between calls.
 */
package apidoc.scan

import com.altatix.apidoc.discover.CallSite

/**
 * Readers of Python syntax shared by the Python scanners. Every first argument is the module that
 * owns the node.
 */
object AstHelper {
    /** Verbs a DRF handler method or `@x.mapping.<verb>` may use. */
    fun mappingNames(): Collection<String> = HttpPaths.httpMethods + "trace"

    /**
     * Names assigned a call to one of [classNames] from [frameworks] anywhere in [module]
     * (`app = Flask(...)`, `bp = flask.Blueprint(...)`), each with its constructor call.
     */
    fun findClasses(
        module: SourceContext,
        detector: AppDetector,
        frameworks: Set<String>,
        classNames: Set<String>,
    ): Map<String, CallSite> {
        val found = LinkedHashMap<String, CallSite>()
        for (node in module.tree.root.descendants()) {
            if (node.type != "assignment") continue
            // Only a plain name or an attribute target counts, so tuple targets such as `a, b =
            // ...` are skipped.
            val left = node.field("left")?.takeIf { it.type == "identifier" || it.type == "attribute" } ?: continue
            // In a chain (`app = application = App()`) each name on the left is given the call.
            val right = generateSequence(node) { it.field("right") }.firstOrNull { it.type != "assignment" }
            val site = right?.takeIf { it.type == "call" }?.let { toCallSite(module, it) } ?: continue
            val callee = site.node.field("function")?.let(module::textOf) ?: continue
            // A later assignment to the same name replaces its call but keeps the key's
            // first-insertion position in the map.
            if (detector.matches(callee, frameworks, classNames)) found[module.textOf(left)] = site
        }
        return found
    }

    /** The value of the [keyword] argument of [site], else its [index]-th positional argument. */
    fun argumentNode(module: SourceContext, site: CallSite, index: Int, keyword: String): SyntaxNode? =
        findKeywordArgument(module, site, keyword)
            ?: site.arguments.filter { it.type != "keyword_argument" && it.type != "dictionary_splat" }.getOrNull(index)

    /**
     * The value of a constant Python string literal; null for another node or an f-string with
     * interpolation. A raw string keeps its backslashes (`r"/(\d+)"` gives `/(\d+)`).
     */
    fun stringValue(module: SourceContext, node: SyntaxNode?): String? {
        if (node == null || node.type != "string") return null
        // An interpolation anywhere inside, as in an f-string with a placeholder, makes the value
        // non-constant.
        if (node.descendants().any { it.type == "interpolation" }) return null
        val start = node.childOfType("string_start") ?: return null
        val end = node.childOfType("string_end") ?: return null
        // Rawness is read from the prefix letters in the start token, so any start token
        // containing r or R counts as raw.
        val raw = module.textOf(start).any { it == 'r' || it == 'R' }
        // The slice runs from the end of the start token to the start of the end token, so the
        // prefix and quotes are excluded.
        val text = String(node.tree.bytes, start.endOffset, end.startOffset - start.endOffset, Charsets.UTF_8)
        return if (raw) text else Regex("""\\(.)""").replace(text) { unescape(it.value) }
    }

    /**
     * `\n`, `\t` and `\r` become control characters, and an escaped quote or backslash loses its
     * backslash. Any other pair, such as `\d`, is kept as written.
     */
    private fun unescape(escape: String): String = when (escape) {
        "\\n" -> "\n"
        "\\t" -> "\t"
        "\\r" -> "\r"
        "\\\\", "\\'", "\\\"" -> escape.substring(1)
        else -> escape
    }

    /** The values of a list, tuple or set of string literals; null when any element is not one. */
    fun stringList(module: SourceContext, node: SyntaxNode?): List<String>? {
        if (node == null || node.type !in setOf("list", "tuple", "set")) return null
        // Extra children such as comments are skipped. The `return null` inside map leaves the
        // whole function at the first element that is not a constant string.
        return node.children.filterNot { it.isExtra }.map { stringValue(module, it) ?: return null }
    }

    /** One string literal as a one-element list, else a [stringList]. */
    fun stringLiterals(module: SourceContext, node: SyntaxNode?): List<String>? =
        stringValue(module, node)?.let(::listOf) ?: stringList(module, node)

    /**
     * The class or function that [name], as written in [module], names, followed through the
     * imports; a decorated definition gives its inner definition.
     */
    fun resolveClass(index: PageIndex, module: SourceContext, name: String): Pair<SourceContext, SyntaxNode>? {
        // Only top-level definitions count. When a name is defined more than once, the last one
        // wins, as it would at run time; a decorated definition is unwrapped before the name
        // check.
        val (page, symbol) = ImportResolver.resolveImport(index, module, name) ?: return null
        return page.tree.root.children
            .map { if (it.type == "decorated_definition") it.field("definition") ?: it else it }
            .lastOrNull {
                (it.type == "class_definition" || it.type == "function_definition") &&
                    it.field("name")?.let(page::textOf) == symbol
            }
            ?.let { page to it }
    }

    /**
     * The definition a name node refers to; a call such as `Item()` refers to its callee, and so does
     * a name bound to such a call (`items = Item()`) in the enclosing function, else in the module.
     */
    fun resolveResource(index: PageIndex, module: SourceContext, node: SyntaxNode): Pair<SourceContext, SyntaxNode>? {
        // An identifier bound to a call is replaced by that call, and a call then contributes its
        // callee text. So `items` after `items = Item()` and `Item()` itself both resolve the name
        // `Item`.
        val target = if (node.type == "identifier") boundCall(module, node) ?: node else node
        return resolveClass(index, module, module.textOf(if (target.type == "call") target.field("function") ?: target else target))
    }

    /** The call last assigned to the name [node] among the statements of its enclosing function, else of its module. */
    private fun boundCall(module: SourceContext, node: SyntaxNode): SyntaxNode? {
        val name = module.textOf(node)
        // Only the nearest enclosing function body is searched, and only its direct statements,
        // not nested blocks.
        val function = node.ancestors().firstOrNull { it.type == "function_definition" }?.field("body")
        // If the function's last assignment to the name is missing or is not a call, the module's
        // top level is tried next.
        return listOfNotNull(function, module.tree.root).firstNotNullOfOrNull { scope ->
            scope.children.map(::unwrapStatement)
                .lastOrNull { it.type == "assignment" && it.field("left")?.let(module::textOf) == name }
                ?.field("right")?.takeIf { it.type == "call" }
        }
    }

    /** An `expression_statement` unwrapped to its expression (an assignment, a call); another statement as it is. */
    fun unwrapStatement(statement: SyntaxNode): SyntaxNode =
        if (statement.type == "expression_statement") statement.firstNamedChild ?: statement else statement

    /** The statements of a class body, each unwrapped. */
    fun bodyStatements(classNode: SyntaxNode): List<SyntaxNode> =
        classNode.field("body")?.children.orEmpty().map(::unwrapStatement)

    /** The value of the last `name = value` (or `name: T = value`) in the class's own body. */
    fun classAttribute(module: SourceContext, classNode: SyntaxNode, name: String): SyntaxNode? =
        bodyStatements(classNode)
            .lastOrNull { it.type == "assignment" && it.field("left")?.let(module::textOf) == name }
            ?.field("right")

    /**
     * Every name bound directly in the class body, in source order: methods (decorated or not)
     * with their `function_definition`, nested classes, and `name = value` with its assignment.
     */
    fun nameEntries(module: SourceContext, classNode: SyntaxNode): List<Pair<String, SyntaxNode>> =
        bodyStatements(classNode).mapNotNull { statement ->
            val node = if (statement.type == "decorated_definition") statement.field("definition") ?: statement else statement
            // Assignments with attribute or tuple targets and any other statements give no entry.
            // Decorated definitions are listed by their inner function or class.
            when (node.type) {
                "function_definition", "class_definition" -> node.field("name")?.let { module.textOf(it) to node }
                "assignment" -> node.field("left")?.takeIf { it.type == "identifier" }?.let { module.textOf(it) to node }
                else -> null
            }
        }

    /** The methods of the class body, by name. */
    fun handlerMethods(module: SourceContext, classNode: SyntaxNode): List<Pair<String, SyntaxNode>> =
        nameEntries(module, classNode).filter { it.second.type == "function_definition" }

    /** The methods `prefix<verb>suffix` the class declares itself, by verb, for each of [verbs]. */
    fun responders(
        module: SourceContext,
        classNode: SyntaxNode,
        prefix: String,
        suffix: String,
        verbs: Set<String> = HttpPaths.httpMethods,
    ): List<Pair<String, SyntaxNode>> =
        handlerMethods(module, classNode).mapNotNull { (name, node) ->
            verbs.firstOrNull { name == "$prefix$it$suffix" }?.let { it to node }
        }

    /** The HTTP verb methods (`get`, `post`…) the class declares itself. */
    fun classMethodEntries(module: SourceContext, classNode: SyntaxNode): List<Pair<String, SyntaxNode>> =
        responders(module, classNode, "", "")

    /** The texts of the class's base expressions, without keywords (`metaclass=`) and splats. */
    fun baseNames(module: SourceContext, classNode: SyntaxNode): List<String> =
        classNode.field("superclasses")?.children.orEmpty()
            .filter { !it.isExtra && it.type !in setOf("keyword_argument", "list_splat", "dictionary_splat") }
            .map(module::textOf)

    /** The positional parameter names of a function, without `self`. */
    fun argumentNames(module: SourceContext, function: SyntaxNode): List<String> =
        function.field("parameters")?.children.orEmpty().mapNotNull { parameter ->
            when (parameter.type) {
                "identifier" -> parameter
                "typed_parameter" -> parameter.childOfType("identifier")
                "default_parameter", "typed_default_parameter" -> parameter.field("name")
                else -> null
            }?.let(module::textOf)
        }.filter { it != "self" }
}
