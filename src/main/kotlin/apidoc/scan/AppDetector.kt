/*
 * Builds and caches Python import tables, one per module. read visits every descendant node, so
 * imports inside functions and blocks count as well as top-level ones. Each table maps local names
 * to dotted targets and records every imported module. detect memoizes per SourceContext in a
 * synchronized weak map, so a table is kept only while its context is reachable and lookups from
 * several threads share one map.
 */
package apidoc.scan

import java.util.Collections
import java.util.WeakHashMap

/**
 * The imports of one Python module: each local name bound by `import`/`from … import` maps to the
 * dotted name it stands for (`web` -> `tornado.web`, `Flask` -> `flask.Flask`). Relative imports
 * keep their leading dots (`views` -> `.views`).
 */
class AppDetector private constructor(
    private val bindings: Map<String, String>,
    private val importedModules: Set<String>,
) {
    /** The full dotted name of a local (dotted) [name] through the imports; null when its head is not imported. */
    fun qualifiedNameOf(name: String): String? {
        // With `web` bound to "tornado.web", the name "web.Application" gives
        // "tornado.web.Application". An unbound head such as "Application" gives null.
        val head = name.substringBefore('.')
        val target = bindings[head] ?: return null
        return if ('.' in name) "$target.${name.substringAfter('.')}" else target
    }

    /**
     * True when [name], as written in this module, refers to one of [names] exported by a package
     * of [frameworks]. The local last segment must be one of [names] too, so an alias never matches.
     */
    fun matches(name: String, frameworks: Set<String>, names: Set<String>): Boolean {
        // The check on the local last segment comes first, so `F(...)` after `from flask import
        // Flask as F` fails here even though it resolves to flask.Flask.
        if (name.substringAfterLast('.') !in names) return false
        val qualified = qualifiedNameOf(name) ?: return false
        return qualified.substringBefore('.') in frameworks && qualified.substringAfterLast('.') in names
    }

    /** True when this module imports one of the top-level packages [frameworks]. */
    fun importsAny(frameworks: Set<String>): Boolean = importedModules.any { it.substringBefore('.') in frameworks }

    companion object {
        // Import tables already read; scanners and the import resolver ask for the same modules again and again.
        private val tables: MutableMap<SourceContext, AppDetector> = Collections.synchronizedMap(WeakHashMap())

        /** The import table of [module]. */
        fun detect(module: SourceContext): AppDetector = tables.computeIfAbsent(module, ::read)

        private fun read(module: SourceContext): AppDetector {
            val bindings = LinkedHashMap<String, String>()
            val modules = LinkedHashSet<String>()
            fun dotted(node: SyntaxNode): String = module.textOf(node).filterNot(Char::isWhitespace)
            // A later import of the same local name overwrites the earlier binding, as Python
            // rebinding does.
            for (node in module.tree.root.descendants()) {
                when (node.type) {
                    "import_statement" -> node.childrenByFieldName("name").forEach { imported ->
                        if (imported.type == "aliased_import") {
                            // An aliased import with no readable name is skipped entirely.
                            val target = imported.field("name")?.let(::dotted) ?: return@forEach
                            modules += target
                            imported.field("alias")?.let { bindings[module.textOf(it)] = target }
                        } else {
                            // `import a.b` binds `a`.
                            val target = dotted(imported)
                            modules += target
                            // `import a.b` records module "a.b" but binds only `a` to itself.
                            // Through qualifiedNameOf, `a.b.X` then qualifies to "a.b.X".
                            bindings[target.substringBefore('.')] = target.substringBefore('.')
                        }
                    }
                    "import_from_statement" -> {
                        // A from-import with no module name is skipped by continuing the walk.
                        val from = node.field("module_name")?.let(::dotted) ?: continue
                        modules += from
                        // A relative module that already ends in a dot gets no extra dot: `from .
                        // import views` gives ".views", while `from .pkg import x` gives ".pkg.x".
                        val prefix = if (from.endsWith('.')) from else "$from."
                        node.childrenByFieldName("name").forEach { imported ->
                            val name = (if (imported.type == "aliased_import") imported.field("name") else imported)
                                ?.let(::dotted) ?: return@forEach
                            val local = if (imported.type == "aliased_import") imported.field("alias")?.let(module::textOf) else name
                            // A binding is recorded only when a local name exists, so an aliased
                            // entry without an alias is dropped.
                            bindings[local ?: return@forEach] = prefix + name
                        }
                    }
                }
            }
            return AppDetector(bindings, modules)
        }

        /** True when [module] imports one of the top-level packages [frameworks]. */
        fun importsFramework(module: SourceContext, frameworks: Set<String>): Boolean = detect(module).importsAny(frameworks)
    }
}
